package com.g1.dcg.stage.metadata;

import java.io.Serializable;

/** A field type named by its registered type name, e.g. "string". */
public class ConcreteFieldType implements Serializable {
    private final String name;

    public ConcreteFieldType(String name) {
        this.name = name;
    }
}
