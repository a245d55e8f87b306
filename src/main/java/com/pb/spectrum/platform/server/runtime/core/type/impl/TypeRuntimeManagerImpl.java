/*
 * Holds the complex type definitions known to the server, keyed by name and by Java class. It
 * tracks which servers registered each definition, so a definition stays until its last owner
 * unregisters. At startup it passes every spectrum-types-*.xml on the classpath to the
 * registration handler. Registration and removal update the registration map, the class-to-name
 * map and a TypeHierarchy used for lookups together under the instance lock, then rebuild a cached
 * set of the class loaders behind the registered types. The lifecycle methods only toggle a
 * started flag, and stopping does not clear registrations.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRegistrationHandler;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Exposed over JMX under this object name, with getTypeDefinitions published as a read-only
 * attribute.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=TypeRuntimeManager", description = "Type Runtime Manager")
public class TypeRuntimeManagerImpl implements TypeRuntimeManager, SmartLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(TypeRuntimeManager.class);

    /**
     * Maps a name to its registration, which records the definition plus the servers that own it,
     * keyed by server id.
     */
    private Map<String, TypeDefinitionRegistration> typeRegistrations = Collections.synchronizedMap(new HashMap<String, TypeDefinitionRegistration>());
    /**
     * Reverse index from a definition's Java class to its type name, used by getTypeName.
     */
    private Map<Class<?>, String> typeNames = Collections.synchronizedMap(new HashMap<Class<?>, String>());
    private TypeHierarchy typeDefinitions = new TypeHierarchy();
    /**
     * Cached, unmodifiable set, rebuilt when a new name is registered and on each unregister of a
     * known name; it is null until first built.
     */
    private Set<ClassLoader> classLoaderSet;
    private LocalServerProvider localServerConfigProvider;
    private TypeRegistrationHandler typeRegistrationHandler;
    private boolean started;

    public void setLocalServerConfigurationProvider(LocalServerProvider configProvider) {
        this.localServerConfigProvider = configProvider;
    }

    public void setTypeRegistrationHandler(TypeRegistrationHandler typeRegistrationHandler) {
        this.typeRegistrationHandler = typeRegistrationHandler;
    }

    @SystemMethod
    @Override
    public synchronized void start() {
        try {
            ClassLoader cl = getClass().getClassLoader();

            ResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(cl);
            // The classpath*: prefix collects matching files from every jar and directory visible
            // to this loader, not only the first match.
            Resource[] resources = patternResolver.getResources("classpath*:spring/spectrum-types-*.xml");

            for (Resource resource : resources) {
                typeRegistrationHandler.registerResource(resource, cl);
            }

            started = true;
            logger.info("Started");
        } catch (IOException e) {
            // A resource scan failure aborts startup with an unchecked exception and leaves
            // started false.
            throw new SpectrumRuntimeException(e);
        }
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isRunning() {
        return started;
    }

    @Override
    public int getPhase() {
        // Spring starts SmartLifecycle beans in ascending phase order and stops them in descending
        // order, so this near-maximum phase starts late and stops early.
        return Integer.MAX_VALUE - 10;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        // Spring waits for this callback during shutdown, so it must run even though stopping is
        // synchronous.
        callback.run();
    }


    @Override
    public Class getTypeClass(String typeName) throws TypeConverterException {
        TypeDefinition typeDefinition = getTypeDefinition(typeName);
        if (typeDefinition == null) {
            throw new TypeConverterException("Unable to find type definition for type name: " + typeName);
        }
        return typeDefinition.getTypeClass();
    }

    @Override
    public String getTypeName(Class typeClass) {
        // An exact class match is tried first. Failing that, the first registered class that is a
        // supertype of typeClass wins, and because the map is a HashMap, which of several matching
        // supertypes is found depends on iteration order.
        String typeName = typeNames.get(typeClass);
        if (typeName == null) {
            // Iterating a synchronized map's views requires holding the map's own lock, as
            // Collections.synchronizedMap specifies.
            synchronized (typeNames) {
                for (Map.Entry<Class<?>, String> entry : typeNames.entrySet()) {
                    Class<?> type = entry.getKey();
                    if (type.isAssignableFrom(typeClass)) {
                        return entry.getValue();
                    }
                }
            }
        }
        return typeName;
    }

    @Override
    public String getDefaultPattern(String typeName) {
        String pattern = null;
        TypeDefinition typeDefinition = getTypeDefinition(typeName);
        // Only an option named "pattern" counts; a missing definition or option map gives null.
        if (typeDefinition != null && typeDefinition.getOptions() != null && typeDefinition.getOptions().containsKey("pattern")) {
            pattern = (String) typeDefinition.getOptions().get("pattern");
        }
        return pattern;
    }

    @Override
    public synchronized TypeDefinition getTypeDefinition(String name) {
        logger.trace("Requesting type definition: {}", name);
        // Returns null rather than throwing for unknown names; getTypeClass turns that null into a
        // TypeConverterException.
        TypeDefinition def = typeDefinitions.get(name);
        if (def == null) {
            logger.debug("Type not found: {}", name);
        }
        return def;
    }


    @Override
    public Set<ClassLoader> getClassLoaders() {
        // Built lazily on first request if no registration has built it yet.
        if (classLoaderSet == null)
            createClassLoaderSet();
        return classLoaderSet;
    }


    @ManagedAttribute(description = "A list of registered complex types")
    public synchronized Collection<TypeDefinition> getTypeDefinitions() {
        return typeDefinitions.getTypeDefinitions();
    }

    @Override
    public void register(TypeDefinition definition) {
        logger.info("Registering type: {}", definition.getName());
        // Registers with the local server as owner, so unregister(String) later removes that same
        // ownership.
        register(definition, localServerConfigProvider.getLocalServer());
    }

    @Override
    public synchronized void register(TypeDefinition definition, ServerDefinition server) {
        assert definition != null;
        assert server != null;
        logger.debug("Registering complex type: {} {}", definition.getName(), definition.getClass().getName());
        // A second registration under an existing name keeps the first definition and only adds
        // the server as another owner. For "Address" registered by servers A and B, one definition
        // remains with two owners.
        TypeDefinitionRegistration registration = typeRegistrations.get(definition.getName());
        if (registration == null) {
            registration = new TypeDefinitionRegistration();
            registration.setTypeDefinition(definition);
            typeRegistrations.put(definition.getName(), registration);
            typeNames.put(definition.getTypeClass(), definition.getName());
            typeDefinitions.add(definition);
            createClassLoaderSet();
        }
        // Keyed by server id, so repeated registration by the same server leaves one entry.
        registration.getServers().put(server.getId(), server);
    }

    @Override
    public void unregister(String definitionName) {
        unregister(definitionName, localServerConfigProvider.getLocalServer());
    }

    @Override
    public synchronized void unregister(String definitionName, ServerDefinition server) {
        logger.debug("Unregistering complex type: {}", definitionName);
        TypeDefinitionRegistration registration = typeRegistrations.get(definitionName);
        if (registration != null) {
            registration.getServers().remove(server.getId());
            // Only when the last owner leaves is the definition removed from all three structures.
            // With owners A and B, removing A leaves "Address" registered.
            if (registration.getServers().size() == 0) {
                typeRegistrations.remove(definitionName);
                typeDefinitions.remove(definitionName);
                typeNames.remove(registration.getTypeDefinition().getTypeClass());

            }
            // Rebuilt whenever the name was known, even if other owners keep the definition.
            createClassLoaderSet();
        }
    }


    @Override
    public synchronized void unregisterAll(ServerDefinition server) {
        // iterate over a copy, since unregister modifies the registrations
        Map<String, TypeDefinitionRegistration> typeRegistrationsCopy = new HashMap<String, TypeDefinitionRegistration>(typeRegistrations);
        // Names this server does not own lose nothing, because removing an absent server id leaves
        // their owner count unchanged.
        for (String typeName : typeRegistrationsCopy.keySet()) {
            unregister(typeName, server);
        }
    }


    private void createClassLoaderSet() {
        // Walks the definitions held in the hierarchy, including nested child definitions, and
        // stores the result read-only.
        classLoaderSet = Collections.unmodifiableSet(getClassLoaders(getTypeDefinitions()));

    }

    /**
     * Recurses through child definitions and collects each type class's loader once; a null
     * collection returns an empty set.
     */
    private Set<ClassLoader> getClassLoaders(Collection<TypeDefinition> typeDefinitions) {
        if (typeDefinitions == null)
            return Collections.emptySet();

        Set<ClassLoader> loaders = new HashSet<ClassLoader>();
        for (TypeDefinition definition : typeDefinitions) {
            ClassLoader loader = definition.getTypeClass().getClassLoader();
            //primitive loaders are represented as null (we dont need them)
            if (loader != null)
                loaders.add(definition.getTypeClass().getClassLoader());
            // Children are walked even when the parent's loader is null, so the loaders of nested
            // types are still collected.
            loaders.addAll(getClassLoaders(definition.getChildDefinitions()));
        }

        return loaders;
    }
}
