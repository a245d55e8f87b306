/*
 * Gives access to configured resource connections and creates them. Connection names and types are
 * read from the configuration provider's definitions. Creating a connection merges a named
 * definition and/or caller options into one option map, then hands it to the factory registered
 * with the runtime manager for the matching type. The typed variants wrap that connection in a
 * reflective proxy for a requested interface. The schema helpers open a MetaDataConnection this
 * way and close it in a finally block. Both setters must have been called before any lookup or
 * creation, because the fields start as null.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactoryExtension;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.metadataconnection.MetaDataConnection;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.EntityItemMetadata;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.connection.RuntimeExtensionFactoryProvider;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.resource.ResourceException;

public class ResourceConnectionFactoryProviderImpl implements ResourceConnectionProvider, RuntimeExtensionFactoryProvider
{

    private ResourceConnectionRuntimeManager resourceConnectionRuntimeManager = null;
    private ResourceConnectionConfigurationProvider resourceConnectionConfigurationProvider = null;
    /**
     * Extensions keyed by name; registering an existing name replaces the earlier extension, and
     * lookups of an unknown name return null.
     */
    private ConcurrentMap<String, ResourceConnectionFactoryExtension> factoryExtensions = new ConcurrentHashMap<String, ResourceConnectionFactoryExtension>();

    public ResourceConnectionFactoryProviderImpl()
    {
    }

    public void setResourceConnectionRuntimeManager(
            ResourceConnectionRuntimeManager resourceConnectionRuntimeManager)
    {
        this.resourceConnectionRuntimeManager = resourceConnectionRuntimeManager;
    }

    public void setResourceConnectionConfigurationProvider(
            ResourceConnectionConfigurationProvider resourceConnectionConfigurationProvider)
    {
        this.resourceConnectionConfigurationProvider = resourceConnectionConfigurationProvider;
    }

    public void registerFactoryExtension(String name,
            ResourceConnectionFactoryExtension factoryExtension)
    {
        factoryExtensions.put(name, factoryExtension);
    }

    @Override
    public ResourceConnectionFactoryExtension getFactoryExtension(String name)
    {
        return factoryExtensions.get(name);
    }

    public Collection<String> listConnectionNames(String resourceConnectionTypeName)
    {
        List<String> names = new ArrayList<>();
        // Scans every definition, so the returned names keep the provider's order and may contain
        // duplicates if the provider lists any.
        for (ResourceConnectionDefinition definition : resourceConnectionConfigurationProvider.listResourceConnectionDefinitions()) {
            if (definition.getResourceConnectionType()
                          .getName()
                          .equals(resourceConnectionTypeName)) {
                names.add(definition.getName());
            }
        }
        return names;
    }

    public Collection<ResourceConnectionType> getConnectionTypes(String connectionName)
    {
        List<ResourceConnectionType> result = new ArrayList<>();
        for (ResourceConnectionDefinition definition : resourceConnectionConfigurationProvider.listResourceConnectionDefinitions()) {
            if (definition.getName()
                          .equals(connectionName)) {
                result.add(definition.getResourceConnectionType());
            }
        }
        return result;
    }

    /**
     * Only finds types that have at least one definition; a registered type with no configured
     * connection yields null here.
     */
    public ResourceConnectionType getConnectionType(String resourceConnectionTypeName)
    {
        for (ResourceConnectionDefinition definition : resourceConnectionConfigurationProvider.listResourceConnectionDefinitions()) {
            if (definition.getResourceConnectionType()
                          .getName()
                          .equals(resourceConnectionTypeName)) {
                return definition.getResourceConnectionType();
            }
        }
        return null;
    }

    @Override
    public ResourceConnection createConnection(String resourceConnectionTypeName,
            String connectionDefName, Map<String, Serializable> options)
            throws ResourceConnectionException
    {
        ResourceConnectionDefinition definition = null;
        // A non-null name must resolve to a stored definition for this type, otherwise creation
        // fails before any options are considered.
        if (connectionDefName != null) {
            definition = resourceConnectionConfigurationProvider.getResourceConnectionDefinitionByName(resourceConnectionTypeName,
                    connectionDefName);
            if (definition == null) {
                throw new ResourceConnectionException("No connection found with name " +
                        connectionDefName);
            }
        }

        // With neither a definition nor options there is nothing to build from, so the message
        // reads "No connection found with name null".
        if (definition == null && options == null) {
            throw new ResourceConnectionException("No connection found with name " +
                    connectionDefName);
        }

        // Explicit options take precedence: a definition's stored options are used only when
        // options is null. For example, name "db1" with options {a=1} still requires "db1" to
        // exist, but passes {a=1} and ignores db1's options.
        Map<String, Serializable> defOptions = new HashMap<String, Serializable>();
        if (definition != null && options == null) {
            for (ResourceConnectionDefinition.OptionValue op : definition.getOptions()) {
                defOptions.put(op.getName(), op.getValue());
            }
        }
        else if (options != null) {
            defOptions = options;
        }

        // Matches the type by name among the provider's types; if none has that name, Optional.get
        // throws NoSuchElementException.
        ResourceConnectionType type = resourceConnectionConfigurationProvider.getResourceConnectionTypes()
                                                                             .stream()
                                                                             .filter(t -> t.getName()
                                                                                           .equals(resourceConnectionTypeName))
                                                                             .findFirst()
                                                                             .get();
        ResourceConnectionRegistration registration = resourceConnectionRuntimeManager.getResourceConnectionRegistration(type);

        // The definition name is passed through as given, so it may be null when the connection is
        // built from options alone.
        return registration.getFactory()
                           .createConnection(connectionDefName, defOptions);
    }

    public <T extends ResourceConnection> T createConnection(String resourceConnectionTypeName,
            String connectionDefName, final Map<String, Serializable> options, Class<T> type)
            throws ResourceConnectionException
    {
        ResourceConnection connection = createConnection(resourceConnectionTypeName,
                connectionDefName, options);

        // Each call on the proxy is forwarded to the public method of the connection's runtime
        // class with the same name and parameter types. The class need not implement the requested
        // interface, only have matching methods; a missing one fails in getMethod with
        // NoSuchMethodException.
        Object proxyConnection = Proxy.newProxyInstance(type.getClassLoader(),
                new Class[] { type }, (proxy, method, args) -> {
                    try {
                        // check if method can handle
                        Class<?> cl = connection.getClass();
                        Method methodLocal = cl.getMethod(method.getName(),
                                method.getParameterTypes());
                        return methodLocal.invoke(connection, args);
                    }
                    catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so callers see the exception the
                        // connection itself threw.
                        throw e.getCause();
                    }
                });

        return (T) proxyConnection;
    }

    public List<EntityInfo> getSchemaEntity(String resourceConnectionTypeName,
            String connectionDefName, Map<String, Serializable> options)
            throws ResourceConnectionException
    {
        MetaDataConnection connection = null;
        try {
            // Goes through the typed proxy so metadata calls reach the underlying connection by
            // method signature.
            connection = createConnection(resourceConnectionTypeName, connectionDefName, options,
                    MetaDataConnection.class);
            return connection.getEntitySchema();
        }
        finally {
            // The null check covers creation failing before assignment; a failure while closing is
            // swallowed so the schema result or the original exception is what reaches the caller.
            if (null != connection) {
                try {
                    connection.close();
                }
                catch (ResourceException e) {
                }
            }
        }
    }

    public EntityItemMetadata getSchemaEntityMetadata(String resourceConnectionTypeName,
            String connectionDefName, Map<String, Serializable> options, EntityInfo entityInfo)
            throws ResourceConnectionException
    {
        MetaDataConnection connection = null;
        try {
            connection = createConnection(resourceConnectionTypeName, connectionDefName, options,
                    MetaDataConnection.class);

            // The lookup list holds only the one requested entity; the result is looked up by that
            // same key, giving null when the map has no entry for it.
            Map<EntityInfo, EntityItem> entityItems = connection
                    .getEntityMetadata(new ArrayList<EntityInfo>() {
                        {
                            add(entityInfo);
                        }
                    });
            return (EntityItemMetadata) entityItems.get(entityInfo);
        }
        finally {
            if (null != connection) {
                try {
                    connection.close();
                }
                catch (ResourceException e) {
                }
            }
        }
    }
}
