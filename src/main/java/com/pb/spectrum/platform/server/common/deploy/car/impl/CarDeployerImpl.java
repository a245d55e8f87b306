/*
 * Keeps one deployment per archive URL; deploy replaces any earlier one through the single
 * registered factory, and undeploy removes and stops it.
 */
package com.pb.spectrum.platform.server.common.deploy.car.impl;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.deploy.car.AbstractCarDeploymentFactory;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployer;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** Deploys .car archives through the registered deployment factory, as children of the server's context. */
public class CarDeployerImpl extends AbstractDeployer implements CarDeployer, ApplicationContextAware {

    /**
     * Only one factory is held; a later registration replaces the earlier one.
     */
    private AbstractCarDeploymentFactory factory;
    private ApplicationContext applicationContext;
    private final Map<URL, CarDeployment> deployments = new ConcurrentHashMap<>();

    @Override
    public void registerCarDeploymentFactory(AbstractCarDeploymentFactory factory) {
        this.factory = factory;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean accepts(URL url) {
        // Case-sensitive suffix test on the URL's file part, so "a.CAR" is not accepted.
        return url.getFile().endsWith(".car");
    }

    /** An archive already deployed from this URL is undeployed first. */
    @Override
    public void deploy(URL url) throws DeploymentException {
        if (factory == null) {
            throw new DeploymentException("No CAR deployment factory registered");
        }
        // The old deployment is gone before the new one starts; if the new one fails, nothing is
        // stored for this URL.
        undeploy(url);
        // Stored only after factory.deploy returns, so the map never holds a failed deployment.
        deployments.put(url, factory.deploy(new CarInfoImpl(url), applicationContext));
    }

    @Override
    public void undeploy(URL url) {
        // Removing first makes a second undeploy of the same URL a no-op.
        CarDeployment deployment = deployments.remove(url);
        if (deployment != null) {
            deployment.undeploy();
        }
    }
}
