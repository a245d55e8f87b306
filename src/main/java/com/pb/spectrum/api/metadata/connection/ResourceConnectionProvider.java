package com.pb.spectrum.api.metadata.connection;

import java.io.Serializable;
import java.util.Map;

public interface ResourceConnectionProvider {
    /** Options, when given, replace those of the named definition. */
    ResourceConnection createConnection(String resourceConnectionTypeName, String connectionName,
            Map<String, Serializable> options) throws ResourceConnectionException;
}
