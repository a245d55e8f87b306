package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.util.Map;

/** A named data source connection and its options. */
public class JdbcDataSourceConnection {
    private String name;
    private Map<String, String> options;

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
