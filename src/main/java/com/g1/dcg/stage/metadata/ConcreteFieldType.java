package com.g1.dcg.stage.metadata;

/** A field type named by its registered type name, e.g. "string". */
public class ConcreteFieldType {
    private final String name;

    public ConcreteFieldType(String name) {
        this.name = name;
    }
}
