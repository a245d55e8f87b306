package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;

import java.util.Set;

/**
 * Browses the schemas, tables and columns of a data source.
 */
public interface DataSourceBrowser {

    DataSourceEntity loadEntityMetadata(JdbcDataSourceConnection connection, String path)
            throws DataSourceRuntimeException;

    Set<DataSourceItem> browseForRead(JdbcDataSourceConnection connection, String path, String filter)
            throws DataSourceRuntimeException;

    Set<DataSourceItem> browseForWrite(JdbcDataSourceConnection connection, String path, String filter)
            throws DataSourceRuntimeException;
}
