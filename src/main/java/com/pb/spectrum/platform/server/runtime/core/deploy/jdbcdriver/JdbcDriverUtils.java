/*
 * Loads the driver class named in a registration through that registration's own class loader,
 * instantiates it, and renames the registration by appending the driver's major and minor version;
 * the versioned name also becomes its auto-deployed name.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.jdbcdriver;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;

import java.sql.Driver;

public class JdbcDriverUtils
{
    public static void initializeDriver(JdbcDriverRegistration jdbcDriverRegistration)
            throws ClassNotFoundException, DeploymentException
    {
        assert (jdbcDriverRegistration.getClassLoader() != null) : "jdbcDriverRegistration.classLoader should not be null";

        try
        {
            Class<?> driverClass = jdbcDriverRegistration.getClassLoader()
                    .loadClass(jdbcDriverRegistration.getJdbcDriverClassName());

            Driver driver = (Driver) driverClass.newInstance();
            // For example, a registration named org.postgresql.Driver whose driver reports major
            // 42 and minor 2 becomes org.postgresql.Driver.42.2.
            String version = driver.getMajorVersion() + "." + driver.getMinorVersion();
            jdbcDriverRegistration.setName(jdbcDriverRegistration.getName() + "." + version);
            jdbcDriverRegistration.setAutoDeployedName(jdbcDriverRegistration.getName());
        }
        catch (InstantiationException | IllegalAccessException e)
        {

            Exception cause = (Exception) e.getCause();

            // A ClassNotFoundException carried as the cause is rethrown as itself; any other
            // instantiation or access failure is wrapped in a DeploymentException.
            if (cause instanceof ClassNotFoundException)
            {
                throw (ClassNotFoundException) cause;
            }

            throw new DeploymentException(e);
        }
    }
}
