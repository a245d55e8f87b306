package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.Map;

/** A data source connection at run time: the name of the driver it goes through and its options. */
public class JdbcDataSourceConnection implements Serializable {
    private String name;
    private Map<String, String> options;

    public JdbcDataSourceConnection(String name, Map<String, String> options) {
        this.name = name;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return name;
    }
}
