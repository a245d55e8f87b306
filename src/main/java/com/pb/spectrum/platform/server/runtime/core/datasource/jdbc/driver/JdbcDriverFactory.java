package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;

import java.sql.Driver;

/**
 * Loads and instantiates the driver class of a registration.
 */
public interface JdbcDriverFactory {

    Driver create(JdbcDriverRegistration registration) throws JdbcDriverRuntimeException;
}
