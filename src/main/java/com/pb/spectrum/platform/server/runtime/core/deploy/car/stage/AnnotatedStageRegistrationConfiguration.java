package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;

/**
 * Registration configuration of a stage bean annotated as a dataflow stage: the bean and its
 * settings class.
 */
public class AnnotatedStageRegistrationConfiguration extends StageRegistrationConfiguration implements StageProvider {

    private final transient Stage stage;
    private final transient Class settingsClass;

    public AnnotatedStageRegistrationConfiguration(Stage stage, Class settingsClass) {
        this.stage = stage;
        this.settingsClass = settingsClass;
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    /** The class loader of the stage bean's class. */
    public ClassLoader getClassLoader() {
        return stage.getClass().getClassLoader();
    }
}
