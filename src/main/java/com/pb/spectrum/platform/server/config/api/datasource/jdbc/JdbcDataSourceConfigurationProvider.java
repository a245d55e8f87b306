/*
 * Lists, deploys and undeploys JDBC drivers, and looks up data source connections by name.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.util.Collection;

/** The configured JDBC drivers and connections. */
public interface JdbcDataSourceConfigurationProvider {

    Collection<DataSourceDriver> listDataSourceDrivers();

    /**
     * The driver's name is what undeployDriver takes to remove it.
     */
    void deployDriver(DataSourceDriver driver);

    void undeployDriver(String name);

    /**
     * Throws when no connection of that name exists.
     */
    DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException;
}
