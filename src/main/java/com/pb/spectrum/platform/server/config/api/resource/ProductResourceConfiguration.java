/*
 * Mutable bean that holds one product resource's identifier, string properties, limits, memory
 * bounds and VM settings. Every field starts at Java's default (null, zero or false) until its
 * setter runs. The map setters keep the caller's map itself, so later changes to that map show up
 * here.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Map;
import java.util.Properties;

/** The stored configuration of one product resource and the VM it runs in. */
public class ProductResourceConfiguration {

    /**
     * The key the in-memory provider stores this configuration under, so it must be set before
     * create, tempUpdate or tempCreate; the concurrent map used there rejects a null key.
     */
    private ProductResourceIdentifier id;
    private Map<String, String> properties;
    private int maxActive;
    private boolean override;
    private int minimumMemory;
    private int maximumMemory;
    private String vmargs;
    private Map<String, String> environmentVariables;
    private Map<String, String> javaProperties;

    public ProductResourceIdentifier getId() {
        return id;
    }

    public void setId(ProductResourceIdentifier id) {
        this.id = id;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /** The properties as a {@link Properties} table; empty when there are none. */
    public Properties getAsProperties() {
        // A new table on each call, so changing it does not touch the stored map: properties {a=1}
        // give a table holding a=1, and null gives an empty one.
        Properties result = new Properties();
        if (properties != null) {
            result.putAll(properties);
        }
        return result;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public int getMinimumMemory() {
        return minimumMemory;
    }

    public void setMinimumMemory(int minimumMemory) {
        this.minimumMemory = minimumMemory;
    }

    public int getMaximumMemory() {
        return maximumMemory;
    }

    public void setMaximumMemory(int maximumMemory) {
        this.maximumMemory = maximumMemory;
    }

    public String getVmargs() {
        return vmargs;
    }

    public void setVmargs(String vmargs) {
        this.vmargs = vmargs;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public Map<String, String> getJavaProperties() {
        return javaProperties;
    }

    public void setJavaProperties(Map<String, String> javaProperties) {
        this.javaProperties = javaProperties;
    }
}
