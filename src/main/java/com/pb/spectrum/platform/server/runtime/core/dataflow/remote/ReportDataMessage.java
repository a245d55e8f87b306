/*
 * Pairs a reporting table name with one data row; both are set once in the constructor and
 * returned as given.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.g1.dcg.stage.DataMap;

/** A row for a reporting table. */
public class ReportDataMessage implements RemoteStageMessage {
    private final String tableName;
    private final DataMap data;

    public ReportDataMessage(String tableName, DataMap data) {
        this.tableName = tableName;
        this.data = data;
    }

    public String getTableName() {
        return tableName;
    }

    public DataMap getData() {
        return data;
    }
}
