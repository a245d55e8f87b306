package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

/**
 * <p>
 * A factory of {@link Resource} instances, controlling their creation, closing and removal.
 * </p>
 * 
 */
public interface ResourceLifecycleController {

    /**
     * Creates a new in memory Resource instance.
     * 
     * @param name
     *            the name of the resource
     * 
     * @param properties
     *            the configuration of the resource
     * 
     * @param maxActive
     *            the maximum number of active instances
     * 
     * @param vmInfo
     *            information about the VM the resource runs in
     * 
     * @return the newly created Resource
     * 
     * @throws ResourceException
     *             in case of a resource creation failure
     */
    public Resource create(String name, Properties properties, int maxActive, VMInfo vmInfo) throws ResourceException;

    /**
     * <p>
     * Removes the given {@link Resource} instance. The semantics of this operation depend on the type of resource.
     * </p>
     * 
     * @param resource
     *            the resource to remove
     * 
     * @throws ResourceException
     *             in case of resource removal problems
     */
    public void remove(Resource resource) throws ResourceException;

    /**
     * <p>
     * Closes the given {@link Resource} instance. The semantics of this operation depend on the type of resource.
     * </p>
     * 
     * @param resource
     *            the resource to close
     * 
     * @throws ResourceException
     *             in case of resource close problems
     */
    public void close(Resource resource) throws ResourceException;
}
