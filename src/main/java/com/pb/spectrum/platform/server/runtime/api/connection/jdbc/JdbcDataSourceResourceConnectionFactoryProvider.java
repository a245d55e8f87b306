/*
 * Builds, for a configured data source driver, the factory that makes resource connections through
 * that driver; building may fail with a resource connection exception.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.jdbc;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;

public interface JdbcDataSourceResourceConnectionFactoryProvider {
    ResourceConnectionFactory createFactory(DataSourceDriver dataSourceDriver) throws ResourceConnectionException;
}
