/*
 * Mutable, serializable holder of a service call: a service name, an ordered list of DataMap rows,
 * column names, and two string maps for options and context, filled through setters or through the
 * live collections that the getters hand out.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A request to a service: its name, rows, options and context. */
public class ServiceRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serviceName;
    /**
     * The collections are final and start empty, so the getters never return null; callers add
     * rows and column names directly, since only options and context have setters.
     */
    private final List<DataMap> dataMaps = new ArrayList<>();
    private final List<String> columnNames = new ArrayList<>();
    private final Map<String, String> options = new HashMap<>();
    private final Map<String, String> context = new HashMap<>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public Map<String, String> getContext() {
        return context;
    }

    public String getContext(String name) {
        return context.get(name);
    }

    /**
     * Falls back to the default only when the key is absent; a key stored with a null value still
     * returns null.
     */
    public String getContext(String name, String defaultValue) {
        return context.getOrDefault(name, defaultValue);
    }

    public void setContext(String name, String value) {
        context.put(name, value);
    }
}
