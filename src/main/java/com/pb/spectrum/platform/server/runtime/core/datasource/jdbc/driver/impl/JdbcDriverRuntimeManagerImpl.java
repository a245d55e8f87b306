/*
 * Keeps driver registrations and the drivers built from them in two concurrent maps keyed by
 * driver id. getDriver returns the cached driver, or else builds one from the registration through
 * the factory and caches it. Registering or unregistering an id drops its cached driver, so the
 * next getDriver builds from the current registration. The factory must be set before getDriver
 * first needs to build a driver.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;

import java.sql.Driver;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcDriverRuntimeManagerImpl implements JdbcDriverRuntimeManager {

    private Map<String, Driver> drivers = new ConcurrentHashMap<String, Driver>();
    private Map<String, JdbcDriverRegistration> driverRegistrations = new ConcurrentHashMap<String, JdbcDriverRegistration>();
    private JdbcDriverFactory jdbcDriverFactory;

    public void setJdbcDriverFactory(JdbcDriverFactory jdbcDriverFactory) {
        this.jdbcDriverFactory = jdbcDriverFactory;
    }

    @Override
    public Driver getDriver(String driverId) throws JdbcDriverRuntimeException {
        // The assert runs only with assertions enabled. When they are off, a null id reaches
        // ConcurrentHashMap.get, which throws NullPointerException.
        assert driverId != null : "name should not be null";

        Driver driver = drivers.get(driverId);
        if (driver != null) {
            return driver;
        }
        JdbcDriverRegistration registration = driverRegistrations.get(driverId);
        if (registration == null) {
            throw new JdbcDriverRuntimeException("Unable to find driver with name: " + driverId);
        }
        // This is reached only on the first request for an id since it was last registered. Every
        // later call returns the cached driver.
        driver = jdbcDriverFactory.create(registration);
        drivers.put(driverId, driver);
        return driver;

    }

    @Override
    public Collection<JdbcDriverRegistration> listDriverRegistrations() {
        // ConcurrentHashMap.values is a live view, so the returned collection shows later
        // registrations and removals.
        return driverRegistrations.values();
    }

    @Override
    public JdbcDriverRegistration getDriverRegistration(String driverId) {
        // This returns null for an id that was never registered or has been removed.
        return driverRegistrations.get(driverId);
    }

    @Override
    public void registerDriver(JdbcDriverRegistration registration) {
        assert registration != null : "registration should not be null";

        // The registration's name is its driver id, and registering the same name again replaces
        // the entry and drops the driver cached from the replaced one.
        driverRegistrations.put(registration.getName(), registration);
        drivers.remove(registration.getName());
    }

    @Override
    public void unregisterDriver(String driverId) {
        assert driverId != null : "name should not be null";

        // Removing an unknown id leaves both maps unchanged.
        driverRegistrations.remove(driverId);
        drivers.remove(driverId);
    }
}
