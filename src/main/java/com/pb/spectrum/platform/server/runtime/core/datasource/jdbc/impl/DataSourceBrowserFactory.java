package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;

/**
 * Gives the browser for a connection, or null when there is none for its type.
 */
public interface DataSourceBrowserFactory {

    DataSourceBrowser getBrowser(JdbcDataSourceConnection connection);
}
