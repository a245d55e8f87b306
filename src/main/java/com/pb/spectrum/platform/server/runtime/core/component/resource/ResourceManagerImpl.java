/*
 * Keeps a named set of Resource objects for one product, built by a ResourceLifecycleController
 * and stored in a concurrent map keyed by resource name. The setters inject collaborators, and
 * initialize must run after them: it registers this manager with the runtime manager and creates
 * each configured resource. A creation failure is recorded in a second map, so later lookups of
 * that name throw the recorded message. Lookups pass a permission check against an ACL type built
 * from the display name, then read under the read lock, while register, unregister and close take
 * the write lock. The deprecated create, update and remove only forward temporary configuration
 * changes to the configuration provider.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ResourceManagerIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagerImpl implements SpectrumResourceManager,
		Versionable, Expirable
{
	private static final Logger logger = LoggerFactory
			.getLogger(ResourceManagerImpl.class);
	/**
	 * Used in the runtime and configuration identifiers unless setName replaces it.
	 */
	private static final String DEFAULT_NAME = "ResourceManager";

	private String name = DEFAULT_NAME;
	/**
	 * Used in the ACL type name and for ACL registration, and preferred over name as the version
	 * info title.
	 */
	private String displayName;
	private ResourceLifecycleController resourceController;
	/**
	 * The write lock is held whenever both maps change together, so a reader holding the read lock
	 * sees them in step.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private ConcurrentMap<String, Resource> resources = new ConcurrentHashMap<String, Resource>();
	/**
	 * Maps a resource name to the root-cause message of its failed creation; get throws this
	 * message, and register or unregister clears the entry.
	 */
	private ConcurrentMap<String, String> problemResources = new ConcurrentHashMap<String, String>();
	private ProductResourceRuntimeManager productResourceRuntimeManager;
	private String product;
	private ProductResourceConfigurationProvider productResourceConfigurationProvider;
	private ProductSecurityManager productSecurityManager;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDisplayName(String name)
	{
		displayName = name;
	}

	public void setResourceFactory(ResourceLifecycleController resourceFactory)
	{
		resourceController = resourceFactory;
	}

	public void setProductResourceRuntimeManager(
			ProductResourceRuntimeManager runtimeMgr)
	{
		productResourceRuntimeManager = runtimeMgr;
	}

	public void setProductSecurityManager(
			ProductSecurityManager productSecurityManager)
	{
		this.productSecurityManager = productSecurityManager;
	}

	public void setProductResourceConfigurationProvider(
			ProductResourceConfigurationProvider configProvider)
	{
		productResourceConfigurationProvider = configProvider;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}

	/**
	 * Throws if the controller or runtime manager is unset. A failure creating one configured
	 * resource is logged and recorded, and the loop moves on; only a
	 * ProductResourceRuntimeException from registration or the configuration lookup aborts,
	 * wrapped in a ResourceException.
	 */
	public void initialize() throws ResourceException
	{
		if (resourceController == null)
		{
			throw new ResourceException(
					"No resource controller configured for ResourceManager");
		}
		if (productResourceRuntimeManager == null)
		{
			throw new ResourceException(
					"No product resource manager configured for ResourceManager");
		}
		productResourceRuntimeManager.registerAcls(displayName);
		try
		{
			productResourceRuntimeManager.register(
					new ResourceManagerIdentifier(product, name),
					this);
			// initialize local caches
			for (ProductResourceConfiguration config : productResourceRuntimeManager
					.getProductResourceConfigurations(product, name))
			{
				try
				{
					VMInfo vmInfo = new VMInfo(config.isOverride(), config.getMinimumMemory(), 
							config.getMaximumMemory(), config.getVmargs(),
						config.getEnvironmentVariables(), config.getJavaProperties());
					Resource resource = resourceController.create(config.getId().getName(), config.getAsProperties(),
							config.getMaxActive(), vmInfo);
					resources.put(config.getId().getName(), resource);
				}
				catch (Exception e)
				{
					// For example, if a wrapper exception's cause is an exception with message
					// "x", "x" is what get later reports for this name.
					Throwable cause = getRootCause(e);
					problemResources.put(config.getId().getName(), cause.getMessage());
					logger.error("Error initializing remote component [" + config.getId().getName()
							+ "]. Reason: " + cause.getMessage());
					logger.debug("Exception", e);
				}
			}
		}
		catch (ProductResourceRuntimeException e)
		{
			throw new ResourceException(e);
		}
	}

	/**
	 * Unregisters from the runtime manager, then closes each resource without removing it through
	 * the controller. The write lock is reentrant, so unregisterResource can take it again inside
	 * this loop.
	 */
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			if (productResourceRuntimeManager != null)
			{
				productResourceRuntimeManager
						.unregister(new ResourceManagerIdentifier(
								product, this.name));
			}
			// The keys are copied because unregisterResource removes entries while this loop runs.
			Collection<String> names = new ArrayList<String>(resources.keySet());
			for (String name : names)
			{
				unregisterResource(name, false);
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * An existing name holding an UpdatableResource throws. An existing non-updatable resource is
	 * returned unchanged, and the new properties, maxActive and vmInfo are ignored. Otherwise a
	 * new resource is created and registered.
	 */
	public Resource createResource(String name,
			Map<String, String> properties, int maxActive, VMInfo vmInfo) throws ResourceException
	{
		validateName(name);
		if (properties == null)
		{
			throw new IllegalArgumentException(
					"properties of Resource cannot be null");
		}
		Resource resource;
		if (resources.containsKey(name))
		{
			resource = resources.get(name);
			if (resource instanceof UpdatableResource)
			{
				throw new ResourceException(
						"Resource already exists by that name: " + name);
			}
		}
		else
		{
			// create resource from factory
			resource = resourceController.create(name, convert(properties),
					maxActive, vmInfo);
			register(name, resource);
		}
		return resource;
	}

	/**
	 * Only stores a temporary configuration through the provider and always returns null; no
	 * resource is created or added to the map here.
	 */
	@Deprecated
	public Resource create(String resourceName, Properties properties)
			throws ResourceException
	{
		try
		{
			ProductResourceConfiguration config = new ProductResourceConfiguration();
			config.setId(new ProductResourceIdentifier(product,
					name, resourceName));
			config.setProperties(convert(properties));
			productResourceConfigurationProvider.tempCreate(config);
		}
		catch (ProductResourceConfigurationException e)
		{
			throw new ResourceException(e);
		}
		return null;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public boolean isSingleton()
	{
		return false;
	}

	/**
	 * putIfAbsent keeps any resource already held under this name, but the problem entry is
	 * cleared either way.
	 */
	public void register(String name, Resource resource)
	{
		lock.writeLock().lock();
		try
		{
			resources.putIfAbsent(name, resource);
			problemResources.remove(name);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * A null name returns null with no permission check. Access needs EXECUTE or READ, but a
	 * denial always reports READ. A name with a recorded failure throws its message, and an
	 * unknown name returns null.
	 */
	public Resource get(String name) throws ResourceException
	{
		if (name == null)
		{
			return null;
		}
		// Get EXECUTE or READ permission
		if ((!productSecurityManager.hasPermission(name,
				getAclTypename(), ProductSecurityPermission.EXECUTE))
				&& (!productSecurityManager
						.hasPermission(name, getAclTypename(),
								ProductSecurityPermission.READ)))
		{
			throw new ProductSecurityAccessDeniedException(
					SecurityHelper.getInstance()
							.getLoggedInUsername(), name,
					getAclTypename(), ProductSecurityPermission.READ);
		}
		lock.readLock().lock();
		try
		{
			if (problemResources.containsKey(name))
			{
				throw new ResourceException(problemResources.get(name));
			}
			return resources.get(name);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Built from listNames, so only resources the caller may EXECUTE are returned.
	 */
	public Collection<Resource> list()
	{
		Collection<Resource> returnValue = new ArrayList<Resource>();
		Collection<String> names = listNames();
		for (String name : names)
		{
			returnValue.add(resources.get(name));
		}
		return returnValue;
	}

	/**
	 * Filters a copy of the keys by EXECUTE alone, so a name the caller can only READ is hidden
	 * here even though get would return it.
	 */
	public Collection<String> listNames()
	{
		Collection<String> names = new ArrayList<String>(
				resources.keySet());
		productSecurityManager.filterCollection(names,
				getAclTypename(), ProductSecurityPermission.EXECUTE,
				new PassthroughIdRetrievalStrategy());
		return names;
	}

	/**
	 * Unlike close and updateResource, this calls the controller's remove rather than its close; a
	 * missing name is only logged.
	 */
	public void removeResource(String name)
	{
		assert name != null : "name cannot be null";

		Resource resource = unregisterResource(name, true);
		if (resource == null)
		{
			logger.debug("Attempting to remove a non-existent resource: "
					+ name);
		}
	}

	/**
	 * Deletes only the temporary configuration for the name; the in-memory maps are untouched.
	 */
	@Deprecated
	public void remove(String resourceName) throws ResourceException
	{
		try
		{
			productResourceConfigurationProvider
					.tempDelete(new ProductResourceIdentifier(product,
							name, resourceName));
		}
		catch (ProductResourceConfigurationException e)
		{
			throw new ResourceException(e);
		}
	}

	/**
	 * Goes through get, so the permission check applies and a recorded failure throws. A
	 * non-updatable resource is left as it is.
	 */
	public void updateResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo)
			throws ResourceException
	{
		logger.debug("Updating resource: {}", name);
		Resource existingResource = get(name);
		if (existingResource == null)
		{
			throw new ResourceException(
					"Attempting to update a non-existent resource: " + name);
		}
		else if (existingResource instanceof UpdatableResource)
		{
			try
			{
				// The old resource is closed and unregistered before the new one is built. If
				// create then fails, the name is absent from both maps, and get returns null for
				// it.
				unregisterResource(name, false);

				Resource newResource = resourceController.create(name,
						convert(properties), maxActive, vmInfo);
				register(name, newResource);
			}
			catch (Exception e)
			{
				throw new ResourceException(e);
			}
		}
		else
		{
			if (logger.isDebugEnabled())
				logger.debug("Update called for resource that is not updatable");
		}
	}

	/**
	 * Forwards a temporary configuration update; the live resource is not rebuilt here.
	 */
	@Deprecated
	public void update(String resourceName, Properties properties)
			throws ResourceException
	{
		try
		{
			ProductResourceConfiguration config = new ProductResourceConfiguration();
			config.setId(new ProductResourceIdentifier(product,
					name, resourceName));
			config.setProperties(convert(properties));
			productResourceConfigurationProvider.tempUpdate(config);
		}
		catch (ProductResourceConfigurationException e)
		{
			throw new ResourceException(e);
		}
	}

	public VersionInfo getVersionInfo()
	{
		// The top entry is titled by the display name, or by name if no display name is set. Each
		// child is titled by its map key, and a resource without version info gets version "N/A".
		String viName = (displayName != null ? displayName : name);
		VersionInfo info = new VersionInfo(viName);
		VersionInfo subInfo;
		Resource resource;
		for (String name : resources.keySet())
		{
			resource = resources.get(name);
			// Iteration over the concurrent key set runs without the lock, so an entry removed
			// meanwhile yields null and is skipped.
			if (resource != null)
			{
				subInfo = resource.getVersionInfo();
				if (subInfo == null)
				{
					subInfo = new VersionInfo();
					subInfo.setVersion("N/A");
				}
				subInfo.setName(name);
				info.addVersionInfo(subInfo);
			}
		}
		return info;
	}

	public ExpirationInfo getExpirationInfo()
	{
		// Titled by name, not by display name; resources with no expiration info are left out.
		ExpirationInfo info = new ExpirationInfo(name);
		ExpirationInfo subInfo;
		Resource resource;
		for (String name : resources.keySet())
		{
			resource = resources.get(name);
			if (resource != null)
			{
				subInfo = resource.getExpirationInfo();
				if (subInfo != null)
				{
					subInfo.setName(name);
					info.add(subInfo);
				}
			}
		}
		return info;
	}

	// Private methods
	private String getAclTypename()
	{
		// For example, a display name of "Db1" gives "DB Resource.Db1".
		return "DB Resource." + this.displayName;
	}

	/**
	 * Removes the name from both maps under the write lock, then calls the controller outside the
	 * lock: remove when the remove flag is true, otherwise close. Controller errors are logged,
	 * not thrown. Returns the removed resource, or null if none was held.
	 */
	private Resource unregisterResource(String name, boolean remove)
	{
		Resource resource;
		lock.writeLock().lock();
		try
		{
			problemResources.remove(name);
			resource = resources.remove(name);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (resource != null)
		{
			try
			{
				if (remove)
				{
					resourceController.remove(resource);
				}
				else
				{
					resourceController.close(resource);
				}
			}
			catch (ResourceException e)
			{
				logger.error("Exception unregistering Resource", e);
			}
		}
		return resource;
	}

	private void validateName(String name) throws ResourceException
	{
		if ((name == null) || (name.trim().length() == 0))
		{
			throw new ResourceException("Name cannot be empty or null");
		}
	}

	/**
	 * Follows getCause until it reaches a throwable with no cause, and returns that throwable.
	 */
	private static Throwable getRootCause(Throwable t)
	{
		Throwable cause = t.getCause();
		if (cause == null)
		{
			return t;
		}
		else
		{
			return getRootCause(cause);
		}
	}

	/**
	 * A null map gives an empty Properties.
	 */
	public Properties convert(Map<String, String> properties)
	{
		Properties props = new Properties();
		if (properties != null)
		{
			for (String key : properties.keySet())
			{
				props.setProperty(key, properties.get(key));
			}
		}
		return props;
	}
	
	/**
	 * Reads keys through keys(), so default Properties entries are not copied; a non-String key
	 * throws ClassCastException at the cast.
	 */
	private Map<String, String> convert(Properties properties)
	{
		Map<String, String> props = new HashMap<String, String>();
		if (properties != null)
		{
			for (Enumeration<Object> keyIter = properties.keys(); keyIter.hasMoreElements();)
			{
				String key = (String) keyIter.nextElement();
				String value = properties.getProperty(key);
				props.put(key, value);
			}
		}
		return props;
	}

	private static class PassthroughIdRetrievalStrategy implements
			IdRetrievalStrategy, Serializable
	{
		public Serializable getId(Object obj)
		{
			return (Serializable) obj;
		}

	}

}
