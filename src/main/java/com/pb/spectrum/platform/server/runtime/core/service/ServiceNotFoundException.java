/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

public class ServiceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
