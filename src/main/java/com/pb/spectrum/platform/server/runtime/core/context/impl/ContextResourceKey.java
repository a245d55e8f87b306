/*
 * A value key that lets maps find a context resource by its name, resource name and product name
 * together. equals and hashCode both use all three fields, and any of them may be null.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import java.util.Objects;

/**
 * Map key of a context resource: its name, resource name and product name.
 */
class ContextResourceKey {

    private final String name;
    private final String resourceName;
    private final String productName;

    ContextResourceKey(String name, String resourceName, String productName) {
        this.name = name;
        this.resourceName = resourceName;
        this.productName = productName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses, so a subclass instance with equal fields compares
        // equal.
        if (!(o instanceof ContextResourceKey)) {
            return false;
        }
        ContextResourceKey other = (ContextResourceKey) o;
        return Objects.equals(name, other.name)
                && Objects.equals(resourceName, other.resourceName)
                && Objects.equals(productName, other.productName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, resourceName, productName);
    }
}
