/*
 * Immutable key that names a product resource by product, module and resource name. Two
 * identifiers are equal when all three parts are equal, and hashCode uses the same three, so a
 * newly built identifier finds a stored configuration in a hash map.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Objects;

/** Identifies a product resource by product, module and resource name. */
public class ProductResourceIdentifier {

    private final String product;
    private final String module;
    private final String name;

    public ProductResourceIdentifier(String product, String module, String name) {
        this.product = product;
        this.module = module;
        this.name = name;
    }

    public String getProduct() {
        return product;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductResourceIdentifier)) {
            return false;
        }
        ProductResourceIdentifier other = (ProductResourceIdentifier) o;
        // Objects.equals treats two nulls as equal, so ("p", null, "r") matches another ("p",
        // null, "r").
        return Objects.equals(product, other.product) && Objects.equals(module, other.module)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, module, name);
    }
}
