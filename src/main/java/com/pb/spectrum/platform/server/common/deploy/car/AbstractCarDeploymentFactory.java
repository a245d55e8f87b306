package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;

import org.springframework.http.client.ClientHttpRequestFactory;

public abstract class AbstractCarDeploymentFactory {

    protected ClientHttpRequestFactory httpClientFactory;

    public void setHttpClientFactory(ClientHttpRequestFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    protected abstract CarDeployment createDeployment(CarInfo carInfo) throws DeploymentException;
}
