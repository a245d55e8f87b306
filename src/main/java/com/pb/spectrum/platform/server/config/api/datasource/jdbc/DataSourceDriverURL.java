package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

/** One entry of a JDBC driver's class path. */
public class DataSourceDriverURL {

    private final String url;

    public DataSourceDriverURL(String url) {
        this.url = url;
    }
}
