/*
 * Declares how JDBC drivers are registered and removed by id, how registrations are listed, and
 * how an id resolves to a java.sql.Driver. Only getDriver declares a checked failure.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;

import java.sql.Driver;
import java.util.Collection;

public interface JdbcDriverRuntimeManager {
    Driver getDriver(String driverId) throws JdbcDriverRuntimeException;

    Collection<JdbcDriverRegistration> listDriverRegistrations();

    JdbcDriverRegistration getDriverRegistration(String driverId);

    void registerDriver(JdbcDriverRegistration registration);

    void unregisterDriver(String driverId);
}
