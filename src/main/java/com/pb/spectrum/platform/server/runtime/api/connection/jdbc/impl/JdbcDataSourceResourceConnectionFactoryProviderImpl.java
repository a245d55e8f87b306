/*
 * Every connection a factory makes shares two injected collaborators: the JDBC data source factory
 * opens connections for the test, and the browser factory supplies a browser for schema listing
 * and metadata loading. A connection keeps only the driver name and its options as strings. It
 * contacts the database only when one of its methods is called. Caught data source and SQL
 * failures are rewrapped as resource connection exceptions that carry the driver name and the root
 * cause.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.jdbc.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.metadataconnection.MetaDataConnection;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.runtime.api.connection.jdbc.JdbcDataSourceResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.DataSourceBrowser;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.DataSourceBrowserFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes, for a driver, the factory of its resource connections: each connection goes through that driver
 * with the options it is given, tests by opening a JDBC connection, and reads the tables of every schema
 * and their columns.
 */
public class JdbcDataSourceResourceConnectionFactoryProviderImpl implements JdbcDataSourceResourceConnectionFactoryProvider {

    /**
     * Set through its setter; test uses it, so it must be set before any connection is tested.
     */
    private JdbcDataSourceFactory jdbcDataSourceFactory;
    /**
     * Set through its setter; the schema and metadata reads obtain a browser from it on every
     * call.
     */
    private DataSourceBrowserFactory dataSourceBrowserFactory;

    public void setJdbcDataSourceFactory(JdbcDataSourceFactory jdbcDataSourceFactory) {
        this.jdbcDataSourceFactory = jdbcDataSourceFactory;
    }

    public void setDataSourceBrowserFactory(DataSourceBrowserFactory dataSourceBrowserFactory) {
        this.dataSourceBrowserFactory = dataSourceBrowserFactory;
    }

    @Override
    public ResourceConnectionFactory createFactory(DataSourceDriver dataSourceDriver) {
        // The connection name is not used here; the resulting connection is identified only by the
        // driver name and the options.
        return (connectionName, options) -> {
            // Options are copied into a new map of strings. Null values are dropped and every
            // other value becomes its toString, so an Integer option 5432 is stored as the text
            // 5432. A null options map yields an empty map.
            Map<String, String> values = new HashMap<>();
            if (options != null) {
                for (Map.Entry<String, Serializable> option : options.entrySet()) {
                    if (option.getValue() != null) {
                        values.put(option.getKey(), option.getValue().toString());
                    }
                }
            }
            // The runtime connection is named after the driver, so messages built from its string
            // form show the driver name.
            return new JdbcResourceConnection(new JdbcDataSourceConnection(dataSourceDriver.getName(), values));
        };
    }

    /**
     * Metadata connection that holds no open JDBC resource between calls; each method obtains what
     * it needs from the injected factories.
     */
    public final class JdbcResourceConnection implements MetaDataConnection {
        private final JdbcDataSourceConnection connection;

        JdbcResourceConnection(JdbcDataSourceConnection connection) {
            this.connection = connection;
        }

        @Override
        public boolean test() throws ResourceConnectionException {
            // try-with-resources closes the JDBC connection on every path, so a test leaves
            // nothing open. A null resource is simply not closed.
            try (Connection c = jdbcDataSourceFactory.create(connection).getConnection()) {
                // A null connection counts as the driver not accepting the URL and is reported
                // with the driver name.
                if (c == null) {
                    throw new ResourceConnectionException("The driver " + connection + " does not accept the URL");
                }
                return true;
            } catch (DataSourceRuntimeException | SQLException e) {
                throw failure(e);
            }
        }

        @Override
        public List<EntityInfo> getEntitySchema() throws ResourceConnectionException {
            // A browser is fetched on every call, so the connection keeps none.
            DataSourceBrowser browser = dataSourceBrowserFactory.getBrowser(connection);
            List<EntityInfo> entities = new ArrayList<>();
            try {
                // Browsing the empty path lists schemas, and each schema's path is then browsed
                // for its tables. With schemas sales and hr holding orders and staff, the result
                // is (sales, orders) then (hr, staff).
                for (DataSourceItem schema : browser.browseForRead(connection, "", null)) {
                    for (DataSourceItem table : browser.browseForRead(connection, schema.getPath(), null)) {
                        // Each entity records the schema's name and the table's name, not their
                        // browse paths.
                        entities.add(new EntityInfo(schema.getName(), table.getName()));
                    }
                }
            } catch (DataSourceRuntimeException e) {
                // A failure on any schema or table aborts the whole listing, and no partial list
                // is returned.
                throw failure(e);
            }
            return entities;
        }

        @Override
        public Map<EntityInfo, EntityItem> getEntityMetadata(List<EntityInfo> entities) throws ResourceConnectionException {
            DataSourceBrowser browser = dataSourceBrowserFactory.getBrowser(connection);
            // LinkedHashMap keeps the results in the order the entities were asked for.
            Map<EntityInfo, EntityItem> items = new LinkedHashMap<>();
            try {
                // An empty list returns an empty map; a null list throws NullPointerException in
                // the loop.
                for (EntityInfo entity : entities) {
                    // The metadata path is the entity's path and name joined by a slash; path
                    // sales and name orders give sales/orders.
                    items.put(entity, browser.loadEntityMetadata(connection, entity.getPath() + "/" + entity.getName()));
                }
            } catch (DataSourceRuntimeException e) {
                // The first failing entity aborts the whole call, and metadata already loaded is
                // discarded.
                throw failure(e);
            }
            return items;
        }

        /** Each call opens and closes its own JDBC connection, so there is nothing to close. */
        @Override
        public void close() {
        }

        /**
         * The message is the connection's string form, which is the driver name, followed by the
         * root cause from ThrowableUtil.
         */
        private ResourceConnectionException failure(Exception e) {
            return new ResourceConnectionException(connection + ": " + ThrowableUtil.getRootCause(e));
        }
    }
}
