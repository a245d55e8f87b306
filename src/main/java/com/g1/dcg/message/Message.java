package com.g1.dcg.message;

import com.g1.dcg.stage.DataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A message of the legacy protocol; its context holds named string values, and it carries rows.
 */
public class Message {

    private final Map<String, String> context = new HashMap<>();
    private final List<DataMap> dataMaps = new ArrayList<>();
    private final List<String> columnNames = new ArrayList<>();

    public String getContext(String name) {
        return context.get(name);
    }

    /**
     * Returns the value under the name, or the default when there is none.
     */
    public String getContext(String name, String defaultValue) {
        String value = context.get(name);
        return value != null ? value : defaultValue;
    }

    public void putContext(String name, String value) {
        context.put(name, value);
    }

    public Map<String, String> getContext() {
        return context;
    }

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }
}
