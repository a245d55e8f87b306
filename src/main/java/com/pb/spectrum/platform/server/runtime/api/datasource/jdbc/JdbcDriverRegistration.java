/*
 * Holds a driver's runtime description: identity, driver class, connection string template, flags,
 * parameters, driver URLs and the class loader used for the driver. Only the name and the
 * auto-deployed name can change after construction; every other field is final. The two lists are
 * stored as given.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import java.util.List;

/** A JDBC driver known to the runtime, with the class loader over its jars. */
public class JdbcDriverRegistration {
    /**
     * Fixed identity of the registration; unlike the name, it cannot be changed.
     */
    private final String id;
    /**
     * Changeable through setName, so a driver can be renamed while keeping its id.
     */
    private String name;
    /**
     * Also settable after construction, independently of the final autoDeployed flag.
     */
    private String autoDeployedName;
    private final String jdbcDriverClassName;
    /**
     * Template whose ${name} fields JdbcConverterUtils.buildUrl fills from connection options.
     */
    private final String connectionStringTemplate;
    private final boolean readOnly;
    private final boolean autoDeployed;
    private final List<JdbcDriverParameter> parameters;
    private final String description;
    private final List<DataSourceDriverURL> driverUrls;
    /**
     * Either the loader the configuration already supplied or one built over the driver URLs, as
     * chosen by JdbcConverterUtils.convert.
     */
    private final ClassLoader classLoader;

    /**
     * Arguments are stored without any checks, so null values are kept as they are.
     */
    public JdbcDriverRegistration(String id, String name, String autoDeployedName, String jdbcDriverClassName,
            String connectionStringTemplate, boolean readOnly, boolean autoDeployed, List<JdbcDriverParameter> parameters,
            String description, List<DataSourceDriverURL> driverUrls, ClassLoader classLoader) {
        this.id = id;
        this.name = name;
        this.autoDeployedName = autoDeployedName;
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.connectionStringTemplate = connectionStringTemplate;
        this.readOnly = readOnly;
        this.autoDeployed = autoDeployed;
        this.parameters = parameters;
        this.description = description;
        this.driverUrls = driverUrls;
        this.classLoader = classLoader;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAutoDeployedName(String autoDeployedName) {
        this.autoDeployedName = autoDeployedName;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public String getId() {
        return id;
    }

    public String getAutoDeployedName() {
        return autoDeployedName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isAutoDeployed() {
        return autoDeployed;
    }

    public List<JdbcDriverParameter> getParameters() {
        return parameters;
    }

    public String getDescription() {
        return description;
    }

    public List<DataSourceDriverURL> getDriverUrls() {
        return driverUrls;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
