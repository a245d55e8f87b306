package com.pb.spectrum.platform.server.runtime.api.stage;

public interface StageSettingsValidator {
}
