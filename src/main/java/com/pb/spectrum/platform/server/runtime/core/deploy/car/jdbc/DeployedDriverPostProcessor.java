/*
 * Checks every bean of a CAR for a JDBC driver registration and registers it with the data source
 * runtime, filling in the CAR's class loader where the registration has none. The registration the
 * runtime receives may therefore be a copy, while the container keeps the bean it created. If the
 * runtime rejects a registration, that bean's initialization fails.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.jdbc;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers the JDBC driver registrations among the beans of a CAR with the data source runtime.
 * A registration without a class loader loads its driver through the CAR's.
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

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof JdbcDriverRegistration) {
            JdbcDriverRegistration registration = (JdbcDriverRegistration) bean;
            if (registration.getClassLoader() == null) {
                // The copy repeats every property of the original and adds the CAR's loader; the
                // original bean keeps its null loader.
                registration = new JdbcDriverRegistration(registration.getId(), registration.getName(),
                        registration.getAutoDeployedName(), registration.getJdbcDriverClassName(),
                        registration.getConnectionStringTemplate(), registration.isReadOnly(), registration.isAutoDeployed(),
                        registration.getParameters(), registration.getDescription(), registration.getDriverUrls(), classLoader);
            }
            try {
                jdbcDataSourceRuntimeManager.registerDriver(registration);
            } catch (DataSourceRuntimeException e) {
                // The runtime's exception is wrapped with the bean name so the container reports
                // which driver failed.
                throw new BeanInitializationException("Unable to register JDBC driver " + beanName, e);
            }
        }
        // The original bean is returned, never the copy made for the runtime.
        return bean;
    }
}
