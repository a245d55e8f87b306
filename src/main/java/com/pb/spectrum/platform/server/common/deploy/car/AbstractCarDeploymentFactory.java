/*
 * Base for factories that turn a CarInfo into a started CarDeployment; subclasses only build the
 * deployment object, and deploy starts it.
 */
package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;

import org.springframework.context.ApplicationContext;
import org.springframework.http.client.ClientHttpRequestFactory;

public abstract class AbstractCarDeploymentFactory {

    /**
     * Kept for subclasses to hand on to the deployments they create.
     */
    protected ClientHttpRequestFactory httpClientFactory;

    public void setHttpClientFactory(ClientHttpRequestFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    protected abstract CarDeployment createDeployment(CarInfo carInfo) throws DeploymentException;

    /** Creates the archive's deployment and starts its context as a child of {@code parent}. */
    public CarDeployment deploy(CarInfo carInfo, ApplicationContext parent) throws DeploymentException {
        CarDeployment deployment = createDeployment(carInfo);
        // On failure CarDeployment.deploy has already closed what it built, so no deployment is
        // returned and nothing needs cleanup here.
        deployment.deploy(parent);
        return deployment;
    }
}
