package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverParameter;

import java.util.List;

/** A configured JDBC driver: its name, connection-string template and parameters. */
public class DataSourceDriver {

    private String name;
    private String connectionStringTemplate;
    private List<JdbcDriverParameter> parameters;

    public String getName() {
        return name;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public List<JdbcDriverParameter> getParameters() {
        return parameters;
    }
}
