/*
 * Pairs one type definition with the servers that own it, keyed by server id. The map is created
 * once and changed through getServers, never replaced.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;

import java.util.HashMap;
import java.util.Map;

/** A registered type definition and the servers that own it, by server id. */
public class TypeDefinitionRegistration {
    private TypeDefinition typeDefinition;
    /**
     * A plain HashMap with no synchronization, so concurrent changes have to be coordinated by
     * callers.
     */
    private final Map<String, ServerDefinition> servers = new HashMap<>();

    public TypeDefinition getTypeDefinition() {
        return typeDefinition;
    }

    public void setTypeDefinition(TypeDefinition typeDefinition) {
        this.typeDefinition = typeDefinition;
    }

    public Map<String, ServerDefinition> getServers() {
        return servers;
    }
}
