/*
 * Value key of a product and a module, both fixed at construction. Equality and hash use the same
 * two fields, so it works as a hash map key.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import java.util.Objects;

/**
 * Identifies the resource manager of a product's module.
 */
public class ResourceManagerIdentifier {

    private final String product;
    private final String module;

    public ResourceManagerIdentifier(String product, String module) {
        this.product = product;
        this.module = module;
    }

    public String getProduct() {
        return product;
    }

    public String getModule() {
        return module;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // null fails instanceof, so the result is false; an instance of a subclass with equal
        // fields compares equal.
        if (!(o instanceof ResourceManagerIdentifier)) {
            return false;
        }
        ResourceManagerIdentifier other = (ResourceManagerIdentifier) o;
        // Objects.equals treats two null values as equal.
        return Objects.equals(product, other.product) && Objects.equals(module, other.module);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, module);
    }
}
