/*
 * deploy builds the loader and context, loads the XML definitions, lets the subclass add items,
 * refreshes, then registers the context with each named registry; undeploy reverses this. Failures
 * in deploy close everything built so far and surface as DeploymentException.
 */
package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.deploy.AppContextScanner;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.deploy.car.aspects.AOPFileGenerator;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.UrlResource;
import org.springframework.http.client.ClientHttpRequestFactory;

/**
 * One deployed CAR archive: a class loader over the archive and a child application context of the
 * server's context, holding {@code CAR.ModuleInfo} and the archive's {@code META-INF/spring/*.xml},
 * filled by deployItems before refresh; once refreshed it joins the server's bean registries named
 * by beanRegistries until undeployed.
 */
public abstract class CarDeployment {

    private static final Logger logger = LoggerFactory.getLogger(CarDeployment.class);
    private static final String SPRING_DIR = "META-INF/spring/";

    private final CarInfo carInfo;
    private AOPFileGenerator aspectGenerator;
    private List<AppContextScanner> appContextScanners;
    private List<String> beanRegistries;
    private ClassLoaderManager classLoaderManager;
    private List<Installer> installers;
    protected ClientHttpRequestFactory httpClientFactory;
    /**
     * classLoader and appContext are null until deploy runs, so undeploy and getAppContext need a
     * prior deploy.
     */
    private URLClassLoader classLoader;
    private GenericApplicationContext appContext;

    protected CarDeployment(CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    protected abstract void deployItems(GenericApplicationContext appContext) throws DeploymentException;

    protected abstract void undeployItems(GenericApplicationContext appContext);

    public URL getUrl() {
        return carInfo.getUrl();
    }

    public CarInfo.CarMetadata getCarMetadata() {
        return carInfo.getCarMetadata();
    }

    /** Builds and refreshes the context; on failure everything made so far is closed again. */
    void deploy(ApplicationContext parent) throws DeploymentException {
        // Uses the ClassLoaderManager's loader when one is set, otherwise the loader of the
        // concrete deployment class.
        ClassLoader parentLoader = classLoaderManager != null ? classLoaderManager.getClassLoader() : getClass().getClassLoader();
        // URLClassLoader asks its parent first, so server classes win over same-named classes in
        // the archive.
        classLoader = new URLClassLoader(new URL[] {getUrl()}, parentLoader);
        // A child context: archive beans can reference server beans, but the parent cannot see the
        // archive's beans.
        appContext = new GenericApplicationContext(parent);
        appContext.setClassLoader(classLoader);
        appContext.setDisplayName(getContextName());
        boolean itemsDeployed = false;
        try {
            // Registered before any definitions are read, so the archive's XML can refer to the
            // bean "CAR.ModuleInfo".
            appContext.getBeanFactory().registerSingleton("CAR.ModuleInfo", getModuleInfo());
            XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(appContext);
            // The jar is opened only to list entry names; each definition is then read through the
            // class loader's URL for that entry.
            try (JarFile jar = new JarFile(new File(getUrl().getFile()))) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    // Matches "META-INF/spring/beans.xml" and also nested files such as
                    // "META-INF/spring/sub/a.xml", in jar entry order.
                    if (name.startsWith(SPRING_DIR) && name.endsWith(".xml")) {
                        // findResource searches only this archive, not the parent loader, so a
                        // same-named file on the server's class path is never picked up.
                        reader.loadBeanDefinitions(new UrlResource(classLoader.findResource(name)));
                    }
                }
            }
            // Set before deployItems, so undeployItems also runs when deployItems itself threw
            // partway; subclasses must cope with partly deployed items.
            itemsDeployed = true;
            deployItems(appContext);
            // Refresh creates the singletons; registries see the context only after it succeeds.
            appContext.refresh();
            // Each name is looked up in the parent context as a BeanRegistry bean.
            for (String registry : beanRegistries) {
                parent.getBean(registry, BeanRegistry.class).register(appContext);
            }
        } catch (DeploymentException | IOException | RuntimeException e) {
            if (itemsDeployed) {
                try {
                    undeployItems(appContext);
                } catch (RuntimeException ue) {
                    logger.warn("Unable to undeploy the items of {}", getUrl(), ue);
                }
            }
            // Closing destroys beans created so far; the loader is closed afterwards so destroy
            // callbacks can still load classes.
            appContext.close();
            closeClassLoader();
            // IOException and runtime failures are wrapped, so callers only ever see
            // DeploymentException.
            throw e instanceof DeploymentException ? (DeploymentException) e : new DeploymentException(e);
        }
    }

    /** Undeploys the items, then closes the context (its beans are destroyed) and the class loader. */
    public void undeploy() {
        try {
            // The finally block still unregisters and closes when undeployItems throws; that
            // exception then reaches the caller.
            undeployItems(appContext);
        } finally {
            for (String registry : beanRegistries) {
                appContext.getParent().getBean(registry, BeanRegistry.class).unregister(appContext);
            }
            appContext.close();
            closeClassLoader();
        }
    }

    private void closeClassLoader() {
        try {
            classLoader.close();
        } catch (IOException e) {
            logger.warn("Unable to close the class loader of {}", getUrl(), e);
        }
    }

    public GenericApplicationContext getAppContext() {
        return appContext;
    }

    public ModuleInfo getModuleInfo() {
        // A new object on each call; the path is computed from the URL every time.
        return new ModuleInfo() {
            @Override
            public String getModulePath() {
                return new File(getUrl().getFile()).getAbsolutePath();
            }

            @Override
            public Properties getSystemProperties() {
                // Always a fresh, empty set of properties.
                return new Properties();
            }
        };
    }

    /**
     * For an archive named "geo" this gives "CAR geo " with a trailing space.
     */
    protected String getContextName() {
        return "CAR " + getCarMetadata().getName() + " ";
    }

    public void setAspectGenerator(AOPFileGenerator aspectGenerator) {
        this.aspectGenerator = aspectGenerator;
    }

    public void setAppContextScanners(List<AppContextScanner> appContextScanners) {
        this.appContextScanners = appContextScanners;
    }

    public void setBeanRegistries(List<String> beanRegistries) {
        this.beanRegistries = beanRegistries;
    }

    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    public void setInstallers(List<Installer> installers) {
        this.installers = installers;
    }

    public void setHttpClientFactory(ClientHttpRequestFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }
}
