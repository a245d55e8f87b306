/*
 * Registration configuration for remote stages: it captures the RemoteStage's class loader when
 * constructed and returns it from getClassLoader in place of the superclass's. Being transient,
 * the field is left out of default Java serialization.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.stage;

import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStage;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;

public class RemoteStageRegistrationConfiguration extends AnnotatedStageRegistrationConfiguration {

    private transient ClassLoader remoteClassLoader;

    RemoteStageRegistrationConfiguration(RemoteStage stage, Class settingsClass) {
        super(stage, settingsClass);
        remoteClassLoader = stage.getClassLoader();
    }

    @Override
    public ClassLoader getClassLoader() {
        return remoteClassLoader;
    }
}
