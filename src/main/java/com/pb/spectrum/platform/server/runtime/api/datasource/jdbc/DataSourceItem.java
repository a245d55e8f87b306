package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

public class DataSourceItem {
}
