/*
 * Declares two ways to handle a stage's settings text against its registration. Validation returns
 * results and may throw StageException; getSettings builds the object and signals invalid settings
 * with ValidationException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

/** Makes a stage's settings object from its settings XML. */
public interface SettingsFactory {
    ValidationResults validateStageSettings(String settings, StageRegistration registration) throws StageException;

    Settings getSettings(String settings, StageRegistration registration) throws ValidationException;
}
