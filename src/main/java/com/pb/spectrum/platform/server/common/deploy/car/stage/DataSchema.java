package com.pb.spectrum.platform.server.common.deploy.car.stage;

import java.util.List;

import org.apache.ddlutils.model.Database;

/** The reporting tables that a CAR or a stage declares. */
public interface DataSchema {

    Database getDatabase();

    List<String> getTablenames();

    /** A schema holding only the named tables of this one. */
    DataSchema newInstance(List<String> tablenames);

    void setName(String name);
}
