package com.pb.spectrum.platform.server.runtime.core.stage;

import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;

/** A stage is registered again with an interface that differs from the registered one. */
public class StageRegisteredException extends StageRuntimeException {
    public StageRegisteredException(String message) {
        super(message);
    }
}
