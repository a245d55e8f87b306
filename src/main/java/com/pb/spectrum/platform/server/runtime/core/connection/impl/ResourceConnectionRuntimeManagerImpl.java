/*
 * Registers runtime connection factories by connection type and tests connections built through a
 * ResourceConnectionProvider. Registrations live in a concurrent map keyed by a
 * ResourceConnectionType made from the registration's factory class and connection name. The
 * provider reaches those registrations by calling getResourceConnectionRegistration, and both
 * testConnection overloads go back through the provider. The provider setter must have been called
 * before either test runs.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceConnectionRuntimeManagerImpl implements ResourceConnectionRuntimeManager {

    
    private ResourceConnectionProvider resourceConnectionProvider = null;
    /**
     * Because this is a ConcurrentHashMap, null keys are rejected: put, get or remove with a null
     * type throws NullPointerException.
     */
    private Map<ResourceConnectionType, ResourceConnectionRegistration> resourceConnectionRegistrations = new ConcurrentHashMap<ResourceConnectionType, ResourceConnectionRegistration>();   
    
    public ResourceConnectionRuntimeManagerImpl()
    {
    }
    
    public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider)
    {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }
    
        
    /**
     * Builds the option map from the definition and passes a null name, so the provider skips the
     * by-name lookup and uses only these options; this lets a definition be tested before it is
     * saved.
     */
    public boolean testConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException
    {
        try
        {
            ResourceConnectionType type = definition.getResourceConnectionType();
            Map<String, Serializable> options = new HashMap<String, Serializable>();
            for(ResourceConnectionDefinition.OptionValue entry : definition.getOptions())
            {
                options.put(entry.getName(), entry.getValue());
            }
            
            ResourceConnection connection = resourceConnectionProvider.createConnection(type.getName(), null, options);
            
            // A null connection counts as a failed test rather than an error.
            return ((connection != null) ? connection.test() : false);
        }
        catch (ResourceConnectionException e)
        {
           throw new ResourceConnectionRuntimeException(e);
        }
    }
    
    public boolean testConnection(ResourceConnectionType type, String resourceConnectionName) throws ResourceConnectionRuntimeException
    {
        try
        {
            // Passes null options, so the provider loads the stored definition by name and uses
            // its saved options.
            ResourceConnection connection = resourceConnectionProvider.createConnection(type.getName(), resourceConnectionName, null);
            
            return ((connection != null) ? connection.test() : false);
        }
        catch (ResourceConnectionException e)
        {
           throw new ResourceConnectionRuntimeException(e);
        }
    }
    

    @Override
    public void registerResourceConnection(ResourceConnectionRegistration registration)
    {
        // A later lookup finds this registration only when the type it is given compares equal to
        // this newly built key; registering the same factory class and name again replaces the
        // earlier registration.
        ResourceConnectionType resourceConnectionType = new ResourceConnectionType(registration.getConnectionFactoryClass(), registration.getConnectionName());
        
        resourceConnectionRegistrations.put(resourceConnectionType, registration);

    }

    @Override
    public void unregisterResourceConnection(ResourceConnectionType connectionType)
    {
        // Only checked when assertions are enabled; otherwise a null type reaches the map and
        // throws NullPointerException.
        assert ( connectionType != null ) : "connectionType cannot be null";
        
        resourceConnectionRegistrations.remove(connectionType);
    }

    @Override
    public ResourceConnectionRegistration getResourceConnectionRegistration(ResourceConnectionType type) {
        return resourceConnectionRegistrations.get(type);
    }
}
