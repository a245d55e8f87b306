/*
 * Pairs a parameter's name with a property name and is bound to XML through its fields. The
 * no-argument constructor is private; JAXB can still use it, while other code must supply both
 * values.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A driver parameter: the generic name and the driver's own property name. */
@XmlAccessorType(XmlAccessType.FIELD)
public class JdbcDriverParameter {
    private String name;
    private String propertyName;

    private JdbcDriverParameter() {
    }

    public JdbcDriverParameter(String name, String propertyName) {
        this.name = name;
        this.propertyName = propertyName;
    }

    public String getName() {
        return name;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
