/*
 * Mutable, serializable result of a service call, shaped like ServiceRequest without options or
 * column names: a service name, rows appended in order by addDataMap, and a string context map.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The answer of a service: its name, rows and context. */
public class ServiceResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serviceName;
    private final List<DataMap> dataMaps = new ArrayList<>();
    private final Map<String, String> context = new HashMap<>();

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the live list, so rows added here and rows added through addDataMap are the same
     * rows.
     */
    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void addDataMap(DataMap dataMap) {
        dataMaps.add(dataMap);
    }

    public void setContext(String name, String value) {
        context.put(name, value);
    }
}
