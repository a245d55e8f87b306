/*
 * Defines connections of a type under a name, with a read-only flag and options, and lists the
 * connection names of a type given by its name.
 */
package com.pb.spectrum.api.metadata.connection.config;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface ResourceConnectionConfigurator {
    void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly,
            Map<String, Serializable> options) throws ResourceConnectionException;

    Collection<String> listConnectionNamesByType(String resourceConnectionTypeName);
}
