/*
 * Unchecked failure of a service runtime call; it can only wrap a cause.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }
}
