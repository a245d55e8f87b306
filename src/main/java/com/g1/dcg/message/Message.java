package com.g1.dcg.message;

import java.util.HashMap;
import java.util.Map;

/**
 * A message of the legacy protocol; its context holds named string values.
 */
public class Message {

    private final Map<String, String> context = new HashMap<>();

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
}
