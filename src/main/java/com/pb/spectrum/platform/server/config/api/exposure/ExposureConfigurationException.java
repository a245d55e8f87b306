/*
 * The exception thrown when an exposed entity cannot be resolved.
 */
package com.pb.spectrum.platform.server.config.api.exposure;

public class ExposureConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExposureConfigurationException(String message) {
        super(message);
    }
}
