package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;

/** Every data source connection goes through a JDBC driver, so one JDBC browser serves them all. */
public class DataSourceBrowserFactoryImpl implements DataSourceBrowserFactory {

    private DataSourceBrowser browser;

    public void setJdbcDataSourceFactory(JdbcDataSourceFactory jdbcDataSourceFactory) {
        this.browser = new JdbcDataSourceBrowser(jdbcDataSourceFactory);
    }

    @Override
    public DataSourceBrowser getBrowser(JdbcDataSourceConnection connection) {
        return browser;
    }
}
