package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import org.springframework.beans.BeansException;

/**
 * A stage bean of a CAR could not be registered or unregistered.
 */
public class StageRegistrationException extends BeansException {

    private static final long serialVersionUID = 1L;

    public StageRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
