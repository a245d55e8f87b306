/*
 * Combines JDBC drivers read from XML files with drivers deployed at run time, and reads data
 * source connections from XML files. Nothing read from disk is cached: each listing or lookup
 * reads the directory again through read. Only the deployed drivers live in memory, in a
 * thread-safe map keyed by driver name, so deploying or undeploying never touches the files.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXB;

/**
 * The JDBC drivers configured in {@code app/conf/jdbcdrivers} and the deployed ones (kept in memory by name),
 * and the data source connections configured in {@code app/conf/datasources}: one XML file each.
 */
public class JdbcDataSourceConfigurationProviderImpl implements JdbcDataSourceConfigurationProvider {

    /**
     * Deployed drivers by name; a ConcurrentHashMap rejects a null name, so deployDriver fails on
     * a driver without one.
     */
    private final Map<String, DataSourceDriver> drivers = new ConcurrentHashMap<>();
    private final File driverDirectory = new File(CommonSystemUtils.CONF_DIR, "jdbcdrivers");
    private final File connectionDirectory = new File(CommonSystemUtils.CONF_DIR, "datasources");

    /** A deployed driver replaces a configured one of the same name. */
    @Override
    public Collection<DataSourceDriver> listDataSourceDrivers() {
        // A LinkedHashMap keeps the order in which files are listed, and a later file with the
        // same driver name replaces the earlier one.
        Map<String, DataSourceDriver> all = new LinkedHashMap<>();
        for (DataSourceDriver driver : read(driverDirectory, DataSourceDriver.class)) {
            all.put(driver.getName(), driver);
        }
        // Merged after the files, so a deployed driver replaces a configured one of the same name
        // but keeps the configured one's place in the order.
        all.putAll(drivers);
        return new ArrayList<>(all.values());
    }

    @Override
    public void deployDriver(DataSourceDriver driver) {
        drivers.put(driver.getName(), driver);
    }

    @Override
    public void undeployDriver(String name) {
        // Only deployed drivers are removed; a configured driver of that name stays in the
        // listing.
        drivers.remove(name);
    }

    @Override
    public DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException {
        // The first file in listing order whose connection has the name wins; File.listFiles gives
        // no guaranteed order.
        for (DataSourceConnection connection : read(connectionDirectory, DataSourceConnection.class)) {
            if (connection.getName().equals(name)) {
                return connection;
            }
        }
        throw new DataSourceConfigurationException("No data source connection named " + name);
    }

    private static <T> List<T> read(File directory, Class<T> type) {
        List<T> result = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be read, which leads to
        // an empty list.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            for (File file : files) {
                // JAXB.unmarshal throws DataBindingException on a file it cannot read, which ends
                // the whole read.
                result.add(JAXB.unmarshal(file, type));
            }
        }
        return result;
    }
}
