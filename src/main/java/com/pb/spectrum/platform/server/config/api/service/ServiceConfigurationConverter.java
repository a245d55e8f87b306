/*
 * Builds a new service configuration whose name is the given stage name; its server id is left
 * unset.
 */
package com.pb.spectrum.platform.server.config.api.service;

import com.g1.dcg.stage.metadata.StageInterface;

/** Makes the service configuration of a service stage. */
public final class ServiceConfigurationConverter {

    public static ServiceConfiguration createService(String stageName, StageInterface stageInterface)
            throws ServiceConfigurationException {
        ServiceConfiguration service = new ServiceConfiguration();
        service.setName(stageName);
        return service;
    }
}
