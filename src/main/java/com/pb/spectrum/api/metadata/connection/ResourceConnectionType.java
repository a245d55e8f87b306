/*
 * Identifies a kind of connection by its factory class and name, which JAXB reads from the factory
 * and name attributes; types with equal values also work as equal map keys.
 */
package com.pb.spectrum.api.metadata.connection;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Identifies a kind of resource connection by its factory class and its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionType {
    @XmlAttribute(name = "factory")
    private final String connectionFactoryClass;
    @XmlAttribute
    private final String name;

    /**
     * JAXB constructs through this, starting both fields as null, and with field access fills them
     * from the attributes.
     */
    private ResourceConnectionType() {
        this(null, null);
    }

    public ResourceConnectionType(String connectionFactoryClass, String name) {
        this.connectionFactoryClass = connectionFactoryClass;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourceConnectionType)) {
            return false;
        }
        ResourceConnectionType other = (ResourceConnectionType) o;
        // Both parts must match, nulls included: (X, a) equals (X, a) but not (X, b) or (null, a).
        return Objects.equals(connectionFactoryClass, other.connectionFactoryClass)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields, so equal types give equal hash codes.
        return Objects.hash(connectionFactoryClass, name);
    }
}
