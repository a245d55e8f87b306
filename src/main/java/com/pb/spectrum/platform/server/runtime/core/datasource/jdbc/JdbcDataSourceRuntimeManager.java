/*
 * Joins the provider and publisher roles of the JDBC data source runtime with driver registration
 * and removal by id. It also gets connections by data source name. Every declared method reports
 * failure as DataSourceRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;

public interface JdbcDataSourceRuntimeManager extends JdbcDataSourceRuntimeProvider, JdbcDataSourceRuntimePublisher {

    public void registerDriver(JdbcDriverRegistration registration) throws DataSourceRuntimeException;

    public void unregisterDriver(String driverId) throws DataSourceRuntimeException;

    /**
     * Looks up a connection by data source name, not by driver id.
     */
    JdbcDataSourceConnection getConnection(String dataSourceName) throws DataSourceRuntimeException;
}
