/*
 * An immutable path and name pair that compares and hashes by both, so it can serve as a map or
 * set key.
 */
package com.pb.spectrum.api.metadata.model;

import java.util.Objects;

/**
 * Names one entity (e.g. a table) below a path (e.g. a schema) of a resource connection.
 */
public class EntityInfo {
    private final String path;
    private final String name;

    public EntityInfo(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityInfo)) {
            return false;
        }
        EntityInfo other = (EntityInfo) o;
        // The match is null-safe and case-sensitive: (dbo, Orders) equals (dbo, Orders) but not
        // (sales, Orders) or (dbo, orders).
        return Objects.equals(path, other.path) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, name);
    }
}
