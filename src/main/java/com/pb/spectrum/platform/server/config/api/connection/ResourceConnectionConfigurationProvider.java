package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.util.Collection;

/** The stored resource connection definitions and the connection types they use. */
public interface ResourceConnectionConfigurationProvider {

    Collection<ResourceConnectionDefinition> listResourceConnectionDefinitions();

    /** The definition of that name under the named type, or null. */
    ResourceConnectionDefinition getResourceConnectionDefinitionByName(String resourceConnectionTypeName, String name);

    Collection<ResourceConnectionType> getResourceConnectionTypes();
}
