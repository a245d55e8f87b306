/*
 * Registers a stage from its registration, with a flag for an update, and unregisters a stage by
 * name; only registration can fail with StageRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.api.stage;

import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

public interface StageRuntimePublisher {
    void register(StageRegistration registration, boolean updated) throws StageRuntimeException;

    void unregister(String name);
}
