package com.pb.spectrum.platform.server.config.api.exposure;

/** No entity of that name and type is exposed. */
public class ExposedEntityNotFoundException extends ExposureConfigurationException {

    private static final long serialVersionUID = 1L;

    public ExposedEntityNotFoundException(String message) {
        super(message);
    }
}
