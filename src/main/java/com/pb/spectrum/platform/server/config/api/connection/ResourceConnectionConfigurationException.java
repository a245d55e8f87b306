package com.pb.spectrum.platform.server.config.api.connection;

/** A resource connection cannot be configured as asked. */
public class ResourceConnectionConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
