/*
 * Type definition bean whose class is given by name and loaded later. The setters fill the name,
 * class name, options and children, and resolve loads the class with a given loader for this
 * definition and its nested TypeDefinitionImpl children. getTypeClass returns null until resolve
 * has run.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** A type definition bean of a types XML: its class is named and resolved when it is registered. */
public class TypeDefinitionImpl implements TypeDefinition, Serializable {
    private String name;
    private String typeClassName;
    /**
     * transient, so the loaded Class is not serialized; after deserialization getTypeClass returns
     * null until resolve runs again.
     */
    private transient Class<?> typeClass;
    private Map<String, Object> options = new HashMap<>();
    private Collection<TypeDefinition> childDefinitions = new ArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeClassName(String typeClassName) {
        this.typeClassName = typeClassName;
    }

    @Override
    public Class<?> getTypeClass() {
        return typeClass;
    }

    @Override
    public Map<String, Object> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    @Override
    public Collection<TypeDefinition> getChildDefinitions() {
        return childDefinitions;
    }

    public void setChildDefinitions(Collection<TypeDefinition> childDefinitions) {
        this.childDefinitions = childDefinitions;
    }

    /** Loads the named class of this definition and of its children through the given loader. */
    public void resolve(ClassLoader classLoader) throws ClassNotFoundException {
        // A class that is already loaded is kept, so resolving again with another loader leaves it
        // unchanged; the children are still visited.
        if (typeClass == null) {
            // Passing false loads the class without running its static initializers. A null
            // typeClassName makes Class.forName throw.
            typeClass = Class.forName(typeClassName, false, classLoader);
        }
        for (TypeDefinition child : childDefinitions) {
            // Children of any other TypeDefinition implementation are skipped, along with their
            // own children.
            if (child instanceof TypeDefinitionImpl) {
                ((TypeDefinitionImpl) child).resolve(classLoader);
            }
        }
    }
}
