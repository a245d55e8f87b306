package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.pb.spectrum.platform.server.common.eventing.Event;

public abstract class StageEvent implements Event {
    private final boolean service;

    protected StageEvent(boolean service) {
        this.service = service;
    }

    /** True when the stage is a service stage. */
    public boolean isService() {
        return service;
    }
}
