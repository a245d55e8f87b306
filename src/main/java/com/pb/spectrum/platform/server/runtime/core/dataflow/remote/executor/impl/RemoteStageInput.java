package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;

/** An input port of a remote stage process, fed from the request stream. */
public interface RemoteStageInput {
    void write(DataMap dataMap);

    /** No more data maps come. */
    void close();
}
