package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Browses through {@link DatabaseMetaData}: the empty path lists the schemas, a schema path lists its tables
 * (and views, for read) as {@code SCHEMA/TABLE}; the filter is a name pattern of the JDBC metadata calls.
 */
public class JdbcDataSourceBrowser implements DataSourceBrowser {

    private static final String[] READ_TYPES = {"TABLE", "VIEW"};
    private static final String[] WRITE_TYPES = {"TABLE"};

    private final JdbcDataSourceFactory jdbcDataSourceFactory;

    public JdbcDataSourceBrowser(JdbcDataSourceFactory jdbcDataSourceFactory) {
        this.jdbcDataSourceFactory = jdbcDataSourceFactory;
    }

    @Override
    public DataSourceEntity loadEntityMetadata(JdbcDataSourceConnection connection, String path)
            throws DataSourceRuntimeException {
        String schema = path.contains("/") ? StringUtils.substringBeforeLast(path, "/") : null;
        String table = StringUtils.substringAfterLast("/" + path, "/");
        Map<String, String> columns = new LinkedHashMap<>();
        try (Connection c = open(connection); ResultSet rs = c.getMetaData().getColumns(null, schema, table, "%")) {
            while (rs.next()) {
                columns.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
            }
        } catch (SQLException e) {
            throw new DataSourceRuntimeException(e);
        }
        if (columns.isEmpty()) {
            throw new DataSourceRuntimeException("No entity found at path: " + path);
        }
        return new DataSourceEntity(columns);
    }

    @Override
    public Set<DataSourceItem> browseForRead(JdbcDataSourceConnection connection, String path, String filter)
            throws DataSourceRuntimeException {
        return browse(connection, path, filter, READ_TYPES);
    }

    @Override
    public Set<DataSourceItem> browseForWrite(JdbcDataSourceConnection connection, String path, String filter)
            throws DataSourceRuntimeException {
        return browse(connection, path, filter, WRITE_TYPES);
    }

    private Set<DataSourceItem> browse(JdbcDataSourceConnection connection, String path, String filter, String[] types)
            throws DataSourceRuntimeException {
        String pattern = StringUtils.isEmpty(filter) ? "%" : filter;
        Set<DataSourceItem> items = new LinkedHashSet<>();
        try (Connection c = open(connection)) {
            DatabaseMetaData metaData = c.getMetaData();
            if (path.isEmpty()) {
                try (ResultSet rs = metaData.getSchemas(null, pattern)) {
                    while (rs.next()) {
                        String name = rs.getString("TABLE_SCHEM");
                        items.add(new DataSourceItem(name, name));
                    }
                }
            } else {
                try (ResultSet rs = metaData.getTables(null, path, pattern, types)) {
                    while (rs.next()) {
                        String name = rs.getString("TABLE_NAME");
                        items.add(new DataSourceItem(name, path + "/" + name));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataSourceRuntimeException(e);
        }
        return items;
    }

    private Connection open(JdbcDataSourceConnection connection) throws DataSourceRuntimeException, SQLException {
        Connection c = jdbcDataSourceFactory.create(connection).getConnection();
        if (c == null) {
            throw new DataSourceRuntimeException("The driver of " + connection + " does not accept its URL");
        }
        return c;
    }
}
