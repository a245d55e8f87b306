package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers the web service adapter annotations of beans with the adapter runtime manager.
 */
public class WebServiceAdaptersAnnotationPostProcessor implements BeanPostProcessor {

    private RESTAdapterRuntimeManager adapterRuntimeManager;

    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }
}
