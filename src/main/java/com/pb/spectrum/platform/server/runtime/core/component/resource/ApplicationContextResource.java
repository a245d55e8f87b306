package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionAttribute;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.g1.dcg.component.resource.Resource;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRuntimeAnnotationPostProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * <p>
 * The implemntation of {@link Resource} used to support {@link GenericApplicationContext} based resources.
 * </p>
 * 
 */
public class ApplicationContextResource implements Resource, UpdatableResource {

    private Properties properties;

    private ConfigurableApplicationContext applicationContext;

    /**
     * @param properties the resource's properties
     * @param applicationContext the resource's application context
     */
    public ApplicationContextResource(Properties properties, ConfigurableApplicationContext applicationContext) {
        this.properties = properties;
        this.applicationContext = applicationContext;
    }

    ConfigurableApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Closes the {@link Resource}. The close operation will call the {@link ApplicationContext#close()} method,
     * which will perform any necessary cleanup.
     */
    public void close() {
        applicationContext.close();
    }

    /**
     * Removes the {@link Resource}. The remove operation will call the {@link ApplicationContext#close()}
     * method, which will perform any necessary cleanup.  The {@link StageRuntimeAnnotationPostProcessor}
     * will also be notified that this resource is being removed.
     */
    public void remove() {
        // Prepare bean post processor if it's available
        try {
            // The lookup name must match the singleton that
            // ApplicationContextResourceController.create registers; a context without that bean
            // still reaches close() below, because BeansException is ignored.
            StageRuntimeAnnotationPostProcessor postProcessor = 
                (StageRuntimeAnnotationPostProcessor) applicationContext.getBean("ApplicationContextResourceController.PostProcessor");
            // The flag is set before close() so the post processor already sees the removal while
            // the context destroys its beans.
            postProcessor.setRemove(true);
        } catch (BeansException e) {
            // Ignore
        }
        applicationContext.close();
    }

    /**
     * Gets the bean instance associated with the given name. (see {@link BeanFactory#getBean(String)})
     * <p>
     * {@inheritDoc}
     */
    public Object get(String name) {
        return applicationContext.getBean(name);
    }

    /**
     * {@inheritDoc}
     */
    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Gets the version information for this resource. If more than one bean provides version information, each one
     * is added as a child named after its bean. If only one does, its version, attributes and children are merged
     * into the result.
     * <p>
     * {@inheritDoc}
     */
    public VersionInfo getVersionInfo() {
        List<VersionInfo> beanVersionInfos = new ArrayList<VersionInfo>();

        // getBean is called for every definition, so this also creates any bean not yet
        // instantiated. ApplicationContextResourceController.create relies on this to initialize
        // beans.
        for (String name : applicationContext.getBeanDefinitionNames()) {
            Object bean = applicationContext.getBean(name);

            if (bean instanceof Versionable) {
                Versionable versionable = (Versionable) bean;

                VersionInfo subInfo = versionable.getVersionInfo();

                // A bean that returns no version info still appears, under the placeholder version
                // "N/A".
                if (subInfo == null) {
                    subInfo = new VersionInfo();
                    subInfo.setVersion("N/A");
                }

                // The returned info is renamed to its bean name, replacing any name the bean gave
                // it.
                subInfo.setName(name);
                beanVersionInfos.add(subInfo);
            }
        }

        VersionInfo info = new VersionInfo(applicationContext.getDisplayName());

        // Merge rule: two versionable beans "a" and "b" give a root named after the context with
        // children "a" and "b". A single bean has its version, attributes and children copied into
        // the root. No versionable beans give a root with only the display name.
        if (beanVersionInfos.size() > 1) {
            for (VersionInfo sub : beanVersionInfos) {
                info.addVersionInfo(sub);
            }
        } else if (beanVersionInfos.size() > 0) {
            info.setVersion(beanVersionInfos.get(0).getVersion());

            for (VersionAttribute attr : beanVersionInfos.get(0).getAttributes()) {
                info.addAttribute(attr.getLabel(), attr.getValue());
            }

            for (VersionInfo childInfo : beanVersionInfos.get(0).getVersionInfos()) {
                info.addVersionInfo(childInfo);
            }
        }

        return info;
    }

    public ExpirationInfo getExpirationInfo() {
        List<ExpirationInfo> beanExpirationInfos = new ArrayList<ExpirationInfo>();

        for (String name : applicationContext.getBeanDefinitionNames()) {
            Object bean = applicationContext.getBean(name);

            if (bean instanceof Expirable) {
                Expirable expirable = (Expirable) bean;

                ExpirationInfo subInfo = expirable.getExpirationInfo();

                // Each sub-info is renamed to its bean name, as in getVersionInfo.
                subInfo.setName(name);
                beanExpirationInfos.add(subInfo);
            }
        }

        ExpirationInfo info = new ExpirationInfo(applicationContext.getDisplayName());

        // Same merge rule as getVersionInfo, except that a single bean's info also overwrites the
        // root's name with the bean name.
        if (beanExpirationInfos.size() > 1) {
            for (ExpirationInfo sub : beanExpirationInfos) {
                info.add(sub);
            }
        } else if (beanExpirationInfos.size() > 0) {
            ExpirationInfo beanExpInfo = beanExpirationInfos.get(0);
            info.setDate(beanExpInfo.getDate());
            info.setName(beanExpInfo.getName());
            info.setExpirationFatal(beanExpInfo.isFatallyExpired());
            info.setExpirationInfo(beanExpInfo.getExpirationInfo());
            info.setWarningPeriod(beanExpInfo.getWarningPeriod());
        }

        return info;
    }
}
