package com.pb.spectrum.platform.server.config.api.connection.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.bind.JAXB;

/**
 * Resource connection definitions read from the XML files of app/conf/resourceconnections on every
 * call; the connection types are those the definitions use.
 */
public class ResourceConnectionConfigurationProviderImpl implements ResourceConnectionConfigurationProvider {

    private final File folder = new File(CommonSystemUtils.CONF_DIR, "resourceconnections");

    @Override
    public Collection<ResourceConnectionDefinition> listResourceConnectionDefinitions() {
        List<ResourceConnectionDefinition> definitions = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            for (File file : files) {
                definitions.add(JAXB.unmarshal(file, ResourceConnectionDefinition.class));
            }
        }
        return definitions;
    }

    @Override
    public ResourceConnectionDefinition getResourceConnectionDefinitionByName(String resourceConnectionTypeName, String name) {
        for (ResourceConnectionDefinition definition : listResourceConnectionDefinitions()) {
            if (definition.getName().equals(name)
                    && definition.getResourceConnectionType().getName().equals(resourceConnectionTypeName)) {
                return definition;
            }
        }
        return null;
    }

    @Override
    public Collection<ResourceConnectionType> getResourceConnectionTypes() {
        Collection<ResourceConnectionType> types = new LinkedHashSet<>();
        for (ResourceConnectionDefinition definition : listResourceConnectionDefinitions()) {
            types.add(definition.getResourceConnectionType());
        }
        return types;
    }
}
