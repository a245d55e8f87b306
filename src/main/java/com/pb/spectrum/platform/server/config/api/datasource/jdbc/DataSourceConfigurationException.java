/*
 * The exception thrown when a data source connection cannot be found.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

public class DataSourceConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSourceConfigurationException(String message) {
        super(message);
    }
}
