/*
 * Checked data source failure that can carry a message, a cause, or both; the cause-only form
 * takes its message from the cause.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

public class DataSourceRuntimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataSourceRuntimeException(String message) {
        super(message);
    }

    public DataSourceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceRuntimeException(Throwable cause) {
        super(cause);
    }
}
