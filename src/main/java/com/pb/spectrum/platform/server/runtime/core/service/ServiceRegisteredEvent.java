package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

/**
 * A service was registered, or updated, for this server or a remote one.
 */
public class ServiceRegisteredEvent extends ServiceEvent {

    public ServiceRegisteredEvent(ServiceConfiguration service, boolean update, boolean remote) {
        super(service);
    }
}
