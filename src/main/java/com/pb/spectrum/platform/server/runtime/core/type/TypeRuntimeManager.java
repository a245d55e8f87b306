package com.pb.spectrum.platform.server.runtime.core.type;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeProvider;

import java.util.Set;

/**
 * Registry of type definitions keyed by name, where each registration records the servers that own
 * it. The single-argument register and unregister act for the local server. A name registered by
 * several servers stays until every owner has unregistered it. Registering a name that is already
 * known only adds the owner, and the first definition is kept.
 */
public interface TypeRuntimeManager extends TypeRuntimeProvider {

    /**
     * Register the specified type definition for the current local server.
     *
     * @param typeDefinition definition to register
     * @throws TypeRuntimeException if unable to register the type definition
     */
    void register(TypeDefinition typeDefinition) throws TypeRuntimeException;

    /**
     * Register the type definition for the specified server as the owner.
     *
     * @param typeDefinition definition to register
     * @param server owner of the specified type definition
     * @throws TypeRuntimeException if unable to register the type definition
     */
    void register(TypeDefinition typeDefinition, ServerDefinition server) throws TypeRuntimeException;


    /**
     * Unregister the type definition associated with the specified type name from the local server.
     *
     * @param typeName name of the type to be unregistered
     * @throws TypeRuntimeException if unable to unregister the type definition
     */
    void unregister(String typeName) throws TypeRuntimeException;


    /**
     * Unregister the type definition for the specified server as the owner.
     *
     * @param typeName name of the type to be unregistered
     * @param server owner of the specified type definition
     * @throws TypeRuntimeException if unable to unregister the type definition
     */
    void unregister(String typeName, ServerDefinition server) throws TypeRuntimeException;


    /**
     * Unregister all type definitions for the specified server as the owner.
     *
     * @param server owner of the type definition
     * @throws TypeRuntimeException if unable to unregister the type definition
     */
    void unregisterAll(ServerDefinition server) throws TypeRuntimeException;


    /**
     * Returns the definition for the given name.
     *
     * @param name of the definition
     * @return the type, or null if non-existent
     * @throws TypeRuntimeException if unable to get the type definition
     */
    TypeDefinition getTypeDefinition(String name) throws TypeRuntimeException;

    /**
     * Returns a set of all class loaders used for complex types.
     *
     * @return a set of classloaders
     * @throws TypeRuntimeException if unable to get the set of classloaders
     */
    Set<ClassLoader> getClassLoaders() throws TypeRuntimeException;

}
