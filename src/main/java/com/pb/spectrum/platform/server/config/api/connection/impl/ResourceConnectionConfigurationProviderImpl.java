/*
 * Stores resource connection definitions as XML files, one per definition, in the
 * resourceconnections folder under the configuration directory. Every lookup lists and unmarshals
 * all of the folder's .xml files again. A file written by createConnection is therefore seen by
 * the next call, with no cache to refresh. Lookups by name, the type list and the name list all
 * filter that full listing. createConnection refuses a name that already exists under the same
 * type before writing.
 */
package com.pb.spectrum.platform.server.config.api.connection.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;

/**
 * Resource connection definitions read from the XML files of app/conf/resourceconnections on every
 * call; the connection types are those the definitions use. A connection a module creates is written
 * there as {@code <type name>.<connection name>.xml}.
 */
public class ResourceConnectionConfigurationProviderImpl implements ResourceConnectionConfigurationProvider, ResourceConnectionConfigurator {

    private final File folder = new File(CommonSystemUtils.CONF_DIR, "resourceconnections");

    @Override
    public Collection<ResourceConnectionDefinition> listResourceConnectionDefinitions() {
        List<ResourceConnectionDefinition> definitions = new ArrayList<>();
        // listFiles returns null when the folder does not exist yet, which gives no definitions.
        // Files come in the order the file system lists them.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            for (File file : files) {
                // A DataBindingException from a file JAXB cannot bind is not caught here, so it
                // leaves this call and every lookup built on it.
                definitions.add(JAXB.unmarshal(file, ResourceConnectionDefinition.class));
            }
        }
        return definitions;
    }

    @Override
    public ResourceConnectionDefinition getResourceConnectionDefinitionByName(String resourceConnectionTypeName, String name) {
        for (ResourceConnectionDefinition definition : listResourceConnectionDefinitions()) {
            // The same connection name may exist under different types, so both the name and the
            // type name must match.
            if (definition.getName().equals(name)
                    && definition.getResourceConnectionType().getName().equals(resourceConnectionTypeName)) {
                return definition;
            }
        }
        return null;
    }

    @Override
    public Collection<ResourceConnectionType> getResourceConnectionTypes() {
        // LinkedHashSet keeps first-seen order and drops repeated types, judged by
        // ResourceConnectionType's equals.
        Collection<ResourceConnectionType> types = new LinkedHashSet<>();
        for (ResourceConnectionDefinition definition : listResourceConnectionDefinitions()) {
            types.add(definition.getResourceConnectionType());
        }
        return types;
    }

    /** The read-only flag is not kept: a definition has no such field. */
    @Override
    public void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly,
            Map<String, Serializable> options) throws ResourceConnectionException {
        if (type == null) {
            throw new ResourceConnectionException("No type given for connection " + connectionName);
        }
        // Names need only be unique within a type.
        if (getResourceConnectionDefinitionByName(type.getName(), connectionName) != null) {
            throw new ResourceConnectionException("A " + type.getName() + " connection named " + connectionName + " already exists");
        }
        ResourceConnectionDefinition definition = new ResourceConnectionDefinition(connectionName, type);
        // Each option value becomes text through String.valueOf; for example, the Integer 5432 is
        // stored as "5432".
        options.forEach((name, value) -> definition.getOptions().add(new ResourceConnectionDefinition.OptionValue(name, String.valueOf(value))));
        // Creates the folder on first use. The file name type.connection.xml keeps a connection
        // name used under two types in two separate files.
        folder.mkdirs();
        JAXB.marshal(definition, new File(folder, type.getName() + "." + connectionName + ".xml"));
    }

    @Override
    public Collection<String> listConnectionNamesByType(String resourceConnectionTypeName) {
        return listResourceConnectionDefinitions().stream()
                .filter(definition -> definition.getResourceConnectionType().getName().equals(resourceConnectionTypeName))
                .map(ResourceConnectionDefinition::getName).collect(Collectors.toList());
    }
}
