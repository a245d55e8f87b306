/*
 * Event for a registered stage, carrying its registration and an update flag supplied by the
 * caller; the service flag is taken from the registration's metadata.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

public class StageRegisteredEvent extends StageEvent {
    private final StageRegistration stageRegistration;
    private final boolean update;

    public StageRegisteredEvent(StageRegistration stageRegistration, boolean update) {
        // getMetadata must not be null, because the service flag is read from it before any field
        // is set.
        super(stageRegistration.getMetadata().isService());
        this.stageRegistration = stageRegistration;
        this.update = update;
    }

    public StageRegistration getStageRegistration() {
        return stageRegistration;
    }

    public boolean isUpdate() {
        return update;
    }
}
