/*
 * Event for an unregistered stage. Instead of a registration, it carries the stage's name, its
 * interface and the service flag passed in by the caller.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.g1.dcg.stage.metadata.StageInterface;

public class StageUnregisteredEvent extends StageEvent {
    private final String stageName;
    private final StageInterface stageInterface;

    public StageUnregisteredEvent(String stageName, StageInterface stageInterface, boolean service) {
        super(service);
        this.stageName = stageName;
        this.stageInterface = stageInterface;
    }

    public String getStageName() {
        return stageName;
    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }
}
