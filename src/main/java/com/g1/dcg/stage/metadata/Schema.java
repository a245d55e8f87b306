/*
 * Holds a port's fields as a JAXB list of field elements and answers name lookups from them.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** The fields of a port. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Schema implements Serializable {
    @XmlElement(name = "field")
    private List<Field> fields = new ArrayList<>();

    /**
     * Rebuilds the name set on each call, which takes a pass over all fields.
     */
    public boolean hasField(String name) {
        return getFieldNames().contains(name);
    }

    public void addField(Field field) {
        fields.add(field);
    }

    public Set<String> getFieldNames() {
        // Keeps first-seen order, and a name repeated across fields appears once: fields a, b, a
        // give {a, b}.
        Set<String> names = new LinkedHashSet<>();
        for (Field field : fields) {
            names.add(field.getName());
        }
        return names;
    }
}
