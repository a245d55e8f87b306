package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registered type definitions by name, each with its nested child definitions. Not
 * synchronized: its owner locks around it.
 */
public class TypeHierarchy {
    private final Map<String, TypeDefinition> definitions = new LinkedHashMap<>();

    public void add(TypeDefinition definition) {
        definitions.put(definition.getName(), definition);
    }

    public void remove(String name) {
        definitions.remove(name);
    }

    /** A registered definition, else the first nested definition of that name; null if none. */
    public TypeDefinition get(String name) {
        if (name == null) {
            return null;
        }
        TypeDefinition definition = definitions.get(name);
        return definition != null ? definition : find(name, definitions.values());
    }

    /** The registered (top-level) definitions, in registration order. */
    public Collection<TypeDefinition> getTypeDefinitions() {
        return new ArrayList<>(definitions.values());
    }

    private TypeDefinition find(String name, Collection<TypeDefinition> candidates) {
        if (candidates == null) {
            return null;
        }
        for (TypeDefinition candidate : candidates) {
            if (name.equals(candidate.getName())) {
                return candidate;
            }
            TypeDefinition found = find(name, candidate.getChildDefinitions());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
