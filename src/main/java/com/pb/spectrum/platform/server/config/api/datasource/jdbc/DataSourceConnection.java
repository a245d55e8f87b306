package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

/** A configured connection to a JDBC data source. */
public class DataSourceConnection {
}
