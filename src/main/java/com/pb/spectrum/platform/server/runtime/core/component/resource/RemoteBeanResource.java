package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.g1.dcg.component.resource.Resource;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;

import java.util.Properties;

/**
 * Wraps one bean instance together with its metadata; it has no context to close and no
 * properties.
 */
public class RemoteBeanResource implements Resource {

    private Object remoteBean;
    private RemoteBeanMetadata metadata;
    
    public RemoteBeanResource(Object bean, RemoteBeanMetadata metadata) {
        this.remoteBean = bean;
        this.metadata = metadata;
    }



	/**
     * <p>
     * {@inheritDoc}
     * </p>
     * <p>
     * If the bean instance is an implementation of {@link Versionable}, the version information will be available. Else
     * , a null value is returned
     * </p>
     */
    public VersionInfo getVersionInfo() {
        if (this.remoteBean instanceof Versionable) {
            return ((Versionable) this.remoteBean).getVersionInfo();
        }

        // Returns null here, whereas ApplicationContextResource always returns a VersionInfo
        // object.
        return null;
    }

    public ExpirationInfo getExpirationInfo() {
        if (this.remoteBean instanceof Expirable) {
            return ((Expirable) this.remoteBean).getExpirationInfo();
        }

        // Returns null when the bean is not Expirable.
        return null;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * <p>
     * The bean name is ignored and the bean instance provided at construction time is returned.
     * </p>
     */
    public Object get(String beanId) {
        // Every name returns the same instance.
        return this.remoteBean;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * <p>
     * The bean has no properties. An empty properties object is returned
     * </p>
     */
    public Properties getProperties() {
        // A new empty instance is returned on each call, so changes to it are not kept.
        return new Properties();
    }



	public RemoteBeanMetadata getMetadata() {
		return metadata;
	}
}
