/*
 * Spring post-processor that finds beans whose class carries @RemoteComponent, builds a
 * MethodInvoker for each from the context's "CAR.MethodInvokerFactory", and attaches it to the
 * bean through the remote component aspect. Other beans pass through untouched. The instance id,
 * properties and metadata overrides come from context beans when present. On destruction the
 * attached invoker is detached and closed. Subclasses can override initializeRemoteComponent to
 * act before the invoker is built.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

import org.jfree.util.Log;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextException;

public class RemoteComponentPostProcessor
	implements DestructionAwareBeanPostProcessor {

	/**
	 * getAspect resolves the aspect from the context under this bean name.
	 */
	public static final String REMOTE_COMPONENT_ASPECT_NAME = "remoteComponentAspect";
	private static final String DEFAULT_INSTANCE_ID = "default";

	private RemoteComponentAspect aspect;
	private ApplicationContext ctx;
	private String productName;
	private int maxActive;
	private VMInfo vmInfo;

	public RemoteComponentPostProcessor(String product, ApplicationContext ctx, int maxActive, VMInfo vmInfo) {
		this.productName = product;
		this.ctx = ctx;
		this.maxActive = maxActive;
		this.vmInfo = vmInfo;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		RemoteComponent rc = bean.getClass().getAnnotation(RemoteComponent.class);
		// Unannotated beans are returned as is and never get an invoker, so they are also skipped
		// at destruction.
		if (rc == null) {
			return bean;
		}

		String instanceId;
		// The instance id is chosen in this order: "Resource.ID" if the context has it, then the
		// annotation name when beanName is non-null, otherwise "default".
		if (ctx.containsBean("Resource.ID")) {
			instanceId = (String) ctx.getBean("Resource.ID");
		} else if (beanName != null) {
			instanceId = rc.name();
		} else {
			instanceId = DEFAULT_INSTANCE_ID;
		}

		RemoteBeanMetadata metadata = null;
		if (ctx.containsBean("Remote.Component.Metadata")) {
			metadata = (RemoteBeanMetadata) ctx.getBean("Remote.Component.Metadata");
		}

		// Metadata is always rebuilt from the annotation; the context's metadata can only replace
		// the name and module.
		metadata = getMetadata(bean, metadata);

		return initializeRemoteComponent(rc, instanceId, beanName, bean, metadata, maxActive, vmInfo);
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// The invoker is already attached before initialization, so nothing remains to do here.
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
		// Detaching comes before closing. A close failure is only logged, so the destruction of
		// other beans continues.
		MethodInvoker invoker = getAspect().removeMethodInvoker(bean);
		if (invoker != null) {
			try {
				invoker.close();
			} catch (Exception e) {
				Log.error("Error closing method invoker for " + bean, e);
			}
		}

	}

	@Override
	public boolean requiresDestruction(Object bean) {
		// Only beans that still have an attached invoker get the destruction callback.
		return getAspect().getMethodInvoker(bean) != null;
	}

	protected String getProductName() {
		return productName;
	}

	protected Object initializeRemoteComponent(RemoteComponent rc, String instanceId, String beanName, Object bean, RemoteBeanMetadata metadata, int maxActive, VMInfo vmInfo) throws BeansException {
		Properties props;
		if (ctx.containsBean("Resource.Properties")) {
			props = (Properties) ctx.getBean("Resource.Properties");
		} else {
			props = new Properties();
		}

		// These lookups sit outside the try, so a missing bean propagates as Spring's own lookup
		// exception and not as the wrapped error below.
		ModuleInfo moduleInfo = (ModuleInfo) ctx.getBean("CAR.ModuleInfo");

		MethodInvokerFactory invokerFactory = (MethodInvokerFactory) ctx.getBean("CAR.MethodInvokerFactory");

		try {
			// When the context has no "Resource.Properties", props is an empty Properties.
			MethodInvoker invoker = invokerFactory.create(instanceId, productName, moduleInfo, metadata, props, maxActive, vmInfo);
			getAspect().setMethodInvoker(invoker, bean);
		} catch (Exception e) {
			throw new ApplicationContextException("Error creating method invoker for bean " + beanName, e);
		}

		return bean;
	}

	private RemoteBeanMetadata getMetadata(Object fromBean, RemoteBeanMetadata overrides) {
		RemoteComponent rc = fromBean.getClass().getAnnotation(RemoteComponent.class);
		// The bean class and threadsafe flag always come from the bean itself. For example,
		// annotation name A and module M with override name B and null module give name B and
		// module M.
		RemoteBeanMetadata metadata = new RemoteBeanMetadata();

		metadata.setBeanClass(fromBean.getClass());
		metadata.setModule(rc.module());
		metadata.setName(rc.name());
		metadata.setThreadsafe(rc.threadsafe());

		if (overrides != null) {
			if (overrides.getName() != null) {
				metadata.setName(overrides.getName());
			}
			if (overrides.getModule() != null) {
				metadata.setModule(overrides.getModule());
			}
		}
		return metadata;
	}

	private RemoteComponentAspect getAspect() {
		// The aspect is looked up lazily on first use and cached, so it must exist only once a
		// bean is processed or destroyed.
		if (aspect == null) {
			aspect = (RemoteComponentAspect) ctx.getBean(REMOTE_COMPONENT_ASPECT_NAME);
		}
		return aspect;
	}

}
