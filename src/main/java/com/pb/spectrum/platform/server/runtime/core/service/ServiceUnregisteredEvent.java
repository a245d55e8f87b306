/*
 * Event carrying the configuration of a service that was unregistered;
 * ServiceDataflowPoolManagerImpl closes that service's pool on it.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

public class ServiceUnregisteredEvent extends ServiceEvent {

    public ServiceUnregisteredEvent(ServiceConfiguration service) {
        super(service);
    }
}
