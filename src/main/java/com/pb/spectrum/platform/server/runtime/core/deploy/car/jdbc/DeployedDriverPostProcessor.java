package com.pb.spectrum.platform.server.runtime.core.deploy.car.jdbc;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers the JDBC driver registrations among the beans of a CAR with the data source runtime.
 */
public class DeployedDriverPostProcessor implements BeanPostProcessor {

    private final ClassLoader classLoader;
    private final JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;
    private final ModuleInfo moduleInfo;

    public DeployedDriverPostProcessor(ClassLoader classLoader,
            JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager, ModuleInfo moduleInfo) {
        this.classLoader = classLoader;
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
        this.moduleInfo = moduleInfo;
    }
}
