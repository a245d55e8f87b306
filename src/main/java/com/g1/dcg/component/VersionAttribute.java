/*
 * An immutable label and value pair: both fields are final and set only in the constructor.
 */
package com.g1.dcg.component;

/**
 * One labelled value of a {@link VersionInfo}.
 */
public class VersionAttribute {

    private final String label;
    private final String value;

    public VersionAttribute(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
