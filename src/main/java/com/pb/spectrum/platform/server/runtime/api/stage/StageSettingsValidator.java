package com.pb.spectrum.platform.server.runtime.api.stage;

import com.g1.dcg.stage.ValidationResults;

public interface StageSettingsValidator {
    /** The errors of a stage's settings; an unknown stage is an error. */
    ValidationResults validateStageSettings(String serverId, String stageName, String label, String settings);
}
