package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.UnsecureDataSourceFactory;

/**
 * The data source factory given to CAR beans without the caller's permission checks.
 */
public class UnsecureDataSourceFactoryImpl implements UnsecureDataSourceFactory {

    private final DataSourceFactory dataSourceFactory;

    public UnsecureDataSourceFactoryImpl(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
