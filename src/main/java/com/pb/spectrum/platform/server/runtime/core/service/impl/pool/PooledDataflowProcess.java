package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

/**
 * A service's dataflow process kept in its pool; each execution runs it on the request's rows.
 */
public interface PooledDataflowProcess {

    List<DataMap> execute(String account, RunMode runMode, List<DataMap> rows,
            Map<String, String> options, boolean remote) throws Exception;
}
