package com.pb.spectrum.platform.server.config.api.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The deployed JDBC drivers, kept in memory by name. */
public class JdbcDataSourceConfigurationProviderImpl implements JdbcDataSourceConfigurationProvider {

    private final Map<String, DataSourceDriver> drivers = new ConcurrentHashMap<>();

    @Override
    public Collection<DataSourceDriver> listDataSourceDrivers() {
        return new ArrayList<>(drivers.values());
    }

    @Override
    public void deployDriver(DataSourceDriver driver) {
        drivers.put(driver.getName(), driver);
    }

    @Override
    public void undeployDriver(String name) {
        drivers.remove(name);
    }

    @Override
    public DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException {
        throw new UnsupportedOperationException("Not yet: JDBC data sources: drivers registered and deployed from *.jdbc folders, connections tested, quote identifier read, entities browsed");
    }
}
