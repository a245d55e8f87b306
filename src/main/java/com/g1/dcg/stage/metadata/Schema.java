package com.g1.dcg.stage.metadata;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The fields of a port. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Schema {
    public boolean hasField(String name) {
        throw new UnsupportedOperationException("Not yet: Stages, stage settings, complex types, converters and expiration work through the started server");
    }

    public void addField(Field field) {
        throw new UnsupportedOperationException("Not yet: Stages, stage settings, complex types, converters and expiration work through the started server");
    }

    public Set<String> getFieldNames() {
        throw new UnsupportedOperationException("Not yet: Stages, stage settings, complex types, converters and expiration work through the started server");
    }
}
