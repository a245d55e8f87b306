package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeException;

import java.sql.Driver;

public class JdbcDriverFactoryImpl implements JdbcDriverFactory {

    @Override
    public Driver create(JdbcDriverRegistration registration) throws JdbcDriverRuntimeException {
        try {
            return (Driver) registration.getClassLoader().loadClass(registration.getJdbcDriverClassName())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new JdbcDriverRuntimeException("Unable to create driver " + registration.getJdbcDriverClassName() + ": " + e);
        }
    }
}
