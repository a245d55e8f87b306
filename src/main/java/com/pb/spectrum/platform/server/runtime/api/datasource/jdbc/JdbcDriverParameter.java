package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

/** A driver parameter: the generic name and the driver's own property name. */
public class JdbcDriverParameter {
    private final String name;
    private final String propertyName;

    public JdbcDriverParameter(String name, String propertyName) {
        this.name = name;
        this.propertyName = propertyName;
    }
}
