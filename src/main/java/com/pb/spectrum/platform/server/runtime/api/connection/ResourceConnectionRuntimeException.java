/*
 * Checked exception that wraps a cause; its detail message is taken from the cause's string form.
 */
package com.pb.spectrum.platform.server.runtime.api.connection;

public class ResourceConnectionRuntimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResourceConnectionRuntimeException(Throwable cause) {
        super(cause);
    }
}
