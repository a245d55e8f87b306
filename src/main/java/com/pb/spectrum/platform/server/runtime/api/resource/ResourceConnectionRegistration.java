/*
 * Mutable holder, filled through setters, that describes one registered resource connection
 * factory. It records the connection name, factory class name, factory instance, description and
 * property metadata, security type and an internal flag. Only the connection name, factory class
 * and factory can be read back here.
 */
package com.pb.spectrum.platform.server.runtime.api.resource;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.config.api.connection.DescriptionMetadata;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import java.util.List;

/** A resource connection factory registered with the resource connection runtime. */
public class ResourceConnectionRegistration {
    private String connectionName;
    private String connectionFactoryClass;
    private String carConnectionName;
    private String securityType;
    private DescriptionMetadata description;
    /**
     * The factory that makes connections; nothing in this class checks that it matches
     * connectionFactoryClass.
     */
    private ResourceConnectionFactory factory;
    private List<PropertyMetadata> properties;
    private boolean internal;

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getConnectionFactoryClass() {
        return connectionFactoryClass;
    }

    public void setConnectionFactoryClass(String connectionFactoryClass) {
        this.connectionFactoryClass = connectionFactoryClass;
    }

    public void setCarConnectionName(String carConnectionName) {
        this.carConnectionName = carConnectionName;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public void setDescription(DescriptionMetadata description) {
        this.description = description;
    }

    public ResourceConnectionFactory getFactory() {
        return factory;
    }

    /**
     * Replaces any factory set earlier, with no null check.
     */
    public void setFactory(ResourceConnectionFactory factory) {
        this.factory = factory;
    }

    public void setProperties(List<PropertyMetadata> properties) {
        this.properties = properties;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
