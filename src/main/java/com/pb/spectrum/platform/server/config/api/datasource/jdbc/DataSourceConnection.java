package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** A configured connection to a JDBC data source: its name, the name of its driver and the driver's options. */
@XmlRootElement(name = "dataSourceConnection")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceConnection {

    private String name;
    private String driver;
    private Map<String, String> options = new HashMap<>();

    public String getName() {
        return name;
    }

    public String getDriver() {
        return driver;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
