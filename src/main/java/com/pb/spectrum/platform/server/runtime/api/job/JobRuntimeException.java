/*
 * Checked job failure built from a message, a cause, or both; the cause-only form takes its
 * message from the cause.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

public class JobRuntimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobRuntimeException(String message) {
        super(message);
    }

    public JobRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobRuntimeException(Throwable cause) {
        super(cause);
    }
}
