package com.g1.dcg.stage;

/** One row of a dataflow: field values by field name. */
public interface DataMap {
    Object get(String name);

    void put(String name, Object value);
}
