package com.pb.spectrum.api.metadata.connection;

import java.util.Objects;

/**
 * Identifies a kind of resource connection by its factory class and its name.
 */
public class ResourceConnectionType {
    private final String connectionFactoryClass;
    private final String name;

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
        return Objects.equals(connectionFactoryClass, other.connectionFactoryClass)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionFactoryClass, name);
    }
}
