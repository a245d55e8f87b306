/*
 * Builds and checks stage settings: both public methods create an instance through newSettings,
 * call initialize with the settings string, and merge the outcome into a ValidationResults.
 * validateStageSettings returns those results. getSettings turns any error into a
 * ValidationException, including a null registration or a failed class load, and otherwise returns
 * the instance. That instance is null for a stage whose metadata names no settings class.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SettingsFactory;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;

/**
 * Creates a stage's settings class (named by its metadata) through the stage's class loader and
 * initializes it from the settings XML. A stage without a settings class has no settings.
 */
public class SettingsFactoryImpl implements SettingsFactory {

    @Override
    public ValidationResults validateStageSettings(String settings, StageRegistration registration) throws StageException {
        ValidationResults results = new ValidationResults();
        // A StageException from creating the instance propagates from here, whereas getSettings
        // turns the same failure into a validation error.
        Settings instance = newSettings(registration);
        if (instance != null) {
            results.mergeResults(instance.initialize(settings));
        }
        return results;
    }

    @Override
    public Settings getSettings(String settings, StageRegistration registration) throws ValidationException {
        ValidationResults results = new ValidationResults();
        Settings instance = null;
        try {
            // Checked before newSettings, which would otherwise throw NullPointerException on
            // registration.getMetadata().
            if (registration == null) {
                throw new StageException("Stage not found");
            }
            instance = newSettings(registration);
            if (instance != null) {
                results.mergeResults(instance.initialize(settings));
            }
        } catch (StageException e) {
            results.addError(e.getMessage());
        }
        // Creation failures and initialization errors arrive in the same results, so the caller
        // gets one ValidationException carrying whichever occurred.
        if (results.getErrors().length > 0) {
            throw new ValidationException(results);
        }
        return instance;
    }

    private Settings newSettings(StageRegistration registration) throws StageException {
        String className = registration.getMetadata().getSettingsClassname();
        if (className == null) {
            return null;
        }
        // A stage deployed with an annotated configuration carries its own class loader; any other
        // configuration falls back to the calling thread's context loader.
        ClassLoader loader = registration.getConfiguration() instanceof AnnotatedStageRegistrationConfiguration
                ? ((AnnotatedStageRegistrationConfiguration) registration.getConfiguration()).getClassLoader()
                : Thread.currentThread().getContextClassLoader();
        try {
            // The class is initialized on load and needs an accessible no-argument constructor; a
            // missing class or constructor, or a class that is not a Settings, becomes a
            // StageException naming the class.
            return (Settings) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new StageException("Unable to create settings " + className + ": " + e);
        }
    }
}
