/*
 * Base of service events; the affected service configuration is set once in the constructor and
 * read by listeners through getService.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

/**
 * A service became available or went away.
 */
public abstract class ServiceEvent implements Event {

    private final ServiceConfiguration service;

    protected ServiceEvent(ServiceConfiguration service) {
        this.service = service;
    }

    public ServiceConfiguration getService() {
        return service;
    }
}
