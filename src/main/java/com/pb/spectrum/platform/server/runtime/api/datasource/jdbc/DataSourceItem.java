package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

/** A schema or table found by browsing, with the path that browses below it or loads its entity. */
public class DataSourceItem {
    private final String name;
    private final String path;

    public DataSourceItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
