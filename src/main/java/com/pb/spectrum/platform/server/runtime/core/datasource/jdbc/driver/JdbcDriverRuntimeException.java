package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver;

public class JdbcDriverRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public JdbcDriverRuntimeException(String message) {
        super(message);
    }
}
