/*
 * Describes a JDBC driver that JAXB maps to XML through its fields, under root element jdbcDriver.
 * JAXB uses the private no-argument constructor, and code that builds a driver at run time uses
 * the full constructor. There are no setters, but the getters return the stored lists themselves,
 * so a caller's changes to them change the driver.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverParameter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/** A configured JDBC driver: its name, connection-string template and parameters. */
@XmlRootElement(name = "jdbcDriver")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceDriver {

    private String id;
    private String name;
    private String autoDeployedName;
    private String jdbcDriverClassName;
    private String connectionStringTemplate;
    private boolean readOnly;
    private boolean autoDeployed;
    /**
     * Each parameter appears as its own repeated parameter element, with no wrapping element.
     */
    @XmlElement(name = "parameter")
    private List<JdbcDriverParameter> parameters = new ArrayList<>();
    private String description;
    /**
     * Each class path entry appears as a repeated driverUrl element.
     */
    @XmlElement(name = "driverUrl")
    private List<DataSourceDriverURL> driverUrls = new ArrayList<>();
    /** The class loader of a driver deployed at run time; configured drivers get one over their URLs. */
    @XmlTransient
    private ClassLoader classLoader;

    /**
     * Used only by JAXB when reading XML; the fields keep their initial values unless the XML sets
     * them.
     */
    private DataSourceDriver() {
    }

    /**
     * The lists are stored as passed, not copied, and a null list replaces the empty default.
     */
    public DataSourceDriver(String id, String name, String autoDeployedName, String jdbcDriverClassName,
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

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAutoDeployedName() {
        return autoDeployedName;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isAutoDeployed() {
        return autoDeployed;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public List<JdbcDriverParameter> getParameters() {
        return parameters;
    }

    public String getDescription() {
        return description;
    }

    public List<DataSourceDriverURL> getDriverUrls() {
        return driverUrls;
    }

    /**
     * Null for a driver read from XML, since this field is never written to or read from XML.
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
