package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.api.metadata.model.EntityItemMetadata;

import java.io.Serializable;
import java.util.Map;

/** The columns of a table: each name with its database type name, in table order. */
public class DataSourceEntity implements EntityItemMetadata, Serializable {
    private final Map<String, String> columns;

    public DataSourceEntity(Map<String, String> columns) {
        this.columns = columns;
    }

    public Map<String, String> getColumns() {
        return columns;
    }
}
