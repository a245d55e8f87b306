/*
 * A schema field holding a name, which Schema collects into its field-name set, and a concrete
 * type.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

public class Field implements Serializable {
    private String name;
    private ConcreteFieldType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(ConcreteFieldType type) {
        this.type = type;
    }
}
