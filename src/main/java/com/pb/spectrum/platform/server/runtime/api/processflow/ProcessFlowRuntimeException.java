/*
 * Unchecked process flow failure built from either a message or a wrapped cause.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

public class ProcessFlowRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProcessFlowRuntimeException(String message) {
        super(message);
    }

    public ProcessFlowRuntimeException(Throwable cause) {
        super(cause);
    }
}
