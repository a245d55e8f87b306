/*
 * Extends ResourceManager with name-based register, create, update and remove operations that take
 * a property map, a maximum active count and VM settings, plus a display name used for security
 * and a flag saying whether the manager is a singleton.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Map;

public interface SpectrumResourceManager extends ResourceManager
{
	/**
	 * 
	 * @return display name that can be used for security
	 */
	public String getDisplayName();

	public boolean isSingleton();

	public void register(String name, Resource resource) throws ResourceException;

    public Resource createResource(String name, Map<String, String> properties, int maxActive,
    		VMInfo vmInfo) throws ResourceException;

    public void updateResource(String name, Map<String, String> properties, int maxActive,
    		VMInfo vmInfo) throws ResourceException;

    public void removeResource(String name) throws ResourceException;

}
