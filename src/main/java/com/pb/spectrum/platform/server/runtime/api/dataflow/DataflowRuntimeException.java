/*
 * Unchecked exception that only wraps a cause, so callers need not declare it.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow;

public class DataflowRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataflowRuntimeException(Throwable cause) {
        super(cause);
    }
}
