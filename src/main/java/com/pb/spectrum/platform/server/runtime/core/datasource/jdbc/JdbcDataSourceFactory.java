package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;

import javax.sql.DataSource;

/**
 * Makes a data source over the driver, URL and credentials of a JDBC connection.
 */
public interface JdbcDataSourceFactory {

    DataSource create(JdbcDataSourceConnection connection) throws DataSourceRuntimeException;
}
