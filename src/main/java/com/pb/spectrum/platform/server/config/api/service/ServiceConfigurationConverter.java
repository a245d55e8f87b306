package com.pb.spectrum.platform.server.config.api.service;

import com.g1.dcg.stage.metadata.StageInterface;

/** Makes the service configuration of a service stage. */
public final class ServiceConfigurationConverter {

    public static ServiceConfiguration createService(String stageName, StageInterface stageInterface)
            throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Not yet: Services: a service stage is exposed, a service request runs on a pooled dataflow process, and the router picks its gateway");
    }
}
