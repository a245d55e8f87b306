/*
 * Receives report rows by table name; isTableActive tells whether a table takes rows.
 */
package com.g1.dcg.stage;

public interface Report {
    boolean isTableActive(String tableName);

    void storeData(String tableName, DataMap row);
}
