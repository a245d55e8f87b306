/*
 * Gives stages fresh data maps, each backed by its own insertion-ordered hash map.
 */
package com.g1.dcg.stage.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/** Makes data maps that keep their fields in the order they were put. */
public class DataMapFactoryImpl implements DataMapFactory {

    @Override
    public DataMap create() {
        return new MapDataMap();
    }

    private static class MapDataMap implements DataMap, java.io.Serializable {
        /**
         * Putting a name again replaces its value but keeps its first position; a name never put
         * and one put with null both read back as null.
         */
        private final Map<String, Object> fields = new LinkedHashMap<>();

        @Override
        public Object get(String name) {
            return fields.get(name);
        }

        @Override
        public void put(String name, Object value) {
            fields.put(name, value);
        }
    }
}
