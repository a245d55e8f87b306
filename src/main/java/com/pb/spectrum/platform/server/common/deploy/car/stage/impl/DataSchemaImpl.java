/*
 * Wraps a ddlutils Database and serves its live model, its table names and its name. newInstance
 * builds a separate Database under the same name holding clones of the requested tables, so edits
 * to the new schema's tables leave this one untouched.
 */
package com.pb.spectrum.platform.server.common.deploy.car.stage.impl;

import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/** A data schema over a ddlutils model; the tables of a new instance are copies. */
public class DataSchemaImpl implements DataSchema, Serializable {

    private static final long serialVersionUID = 1L;

    private final Database database;

    public DataSchemaImpl(Database database) {
        this.database = database;
    }

    @Override
    public Database getDatabase() {
        return database;
    }

    @Override
    public List<String> getTablenames() {
        // A fresh list on each call, in the model's table order; editing it does not change the
        // model.
        List<String> names = new ArrayList<>();
        for (Table table : database.getTables()) {
            names.add(table.getName());
        }
        return names;
    }

    /** Unknown names are ignored. */
    @Override
    public DataSchema newInstance(List<String> tablenames) {
        Database copy = new Database();
        copy.setName(database.getName());
        for (String tablename : tablenames) {
            Table table = database.findTable(tablename);
            if (table != null) {
                try {
                    // A clone failure is rethrown as IllegalStateException, so no partial schema
                    // is returned.
                    copy.addTable((Table) table.clone());
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return new DataSchemaImpl(copy);
    }

    @Override
    public void setName(String name) {
        // Renames the wrapped model in place; schemas made earlier by newInstance keep the name
        // they copied.
        database.setName(name);
    }
}
