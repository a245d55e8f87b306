/*
 * A mutable value, filled through setters, that ReportTemplateSpecification compares by content.
 */
package com.pb.spectrum.platform.server.common.reporting;

import java.util.Collection;
import java.util.Objects;

/** A data set of a report template: its name, fields and whether it is required. */
public class DataSetSpecification {

    private String name;
    /**
     * Kept by reference, not copied; changing the collection after the spec has been hashed
     * changes its hash code.
     */
    private Collection<String> fields;
    private boolean required;

    public void setName(String name) {
        this.name = name;
    }

    public void setFields(Collection<String> fields) {
        this.fields = fields;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataSetSpecification)) {
            return false;
        }
        DataSetSpecification other = (DataSetSpecification) o;
        // fields uses the collection's own equals, so list order counts and a List never equals a
        // Set of the same names.
        return required == other.required && Objects.equals(name, other.name) && Objects.equals(fields, other.fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, fields, required);
    }
}
