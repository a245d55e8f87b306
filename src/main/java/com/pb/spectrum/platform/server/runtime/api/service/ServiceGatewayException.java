/*
 * Checked failure of a service gateway call, built from either a message or a cause.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceGatewayException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceGatewayException(String message) {
        super(message);
    }

    public ServiceGatewayException(Throwable cause) {
        super(cause);
    }
}
