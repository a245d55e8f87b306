package com.pb.spectrum.platform.server.runtime.core.deploy.jdbcdriver;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverParameter;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JdbcDriverDeployer supports the dynamic deployment of JDBC drivers to the server runtime. An example directory may
 * look like this: <br>
 * <EXAMPLE>
 * <jdbcdrivername>.jdbc /dependency.jar /jdbcdriver.jar </EXAMPLE> The <jdbcdrivername>.jdbc is used to identify a
 * directory as containing the necessary components to load a JDBC driver. The registered JDBC drivers use a class
 * loader containing the directory itself and all files directly contained in it.
 *
 * For example, a Postgres version 8.x driver might look like this: <br>
 * <EXAMPLE>
 * postgres_8.jdbc PostgreSQL.jar </EXAMPLE>
 */
public class JdbcDriverDeployer extends AbstractDeployer
{

    private static Logger deployerLog = LoggerFactory.getLogger(Deployer.class);
    private static final Logger log = LoggerFactory.getLogger(JdbcDriverDeployer.class);

    private static final String DRIVER_KEY_EXTENSION = "jdbc";

    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;

    /**
     * Maps each deployed directory URL to the versioned driver names registered from it. undeploy uses
     * this to unregister exactly those drivers.
     */
    private Map<URL, Set<String>> deployedDrivers = Collections.synchronizedMap(new HashMap<URL, Set<String>>());
    private String acceptedExtension;

    public JdbcDriverDeployer()
    {
        setAcceptedExtension(DRIVER_KEY_EXTENSION);
    }

    /**
     * Defines the jdbc deployer suffix that identifies directories that can be registered as JDBC drivers.
     * 
     * @param ext the accepted directory suffix, without the leading dot
     */
    private void setAcceptedExtension(String ext)
    {
        this.acceptedExtension = ext;
    }

    public void setJdbcDataSourceRuntimeManager(JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager)
    {
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
    }

    /**
     * An existing path is accepted only if it is a directory ending in ".jdbc". A path that no
     * longer exists is matched by its suffix alone, so a removed directory is still recognized.
     */
    public boolean accepts(URL url)
    {
        File pathname = new File(url.getFile());
        if (pathname.exists())
        {
            return pathname.isDirectory() && (url.getFile().endsWith("." + acceptedExtension));
        }
        return url.getFile().endsWith("." + acceptedExtension);
    }

    @SystemMethod
    public void deploy(URL url) throws DeploymentException
    {
        File importFile = new File(url.getFile());
        try
        {
            log.debug("Deploy JDBC driver " + url.getFile());
            Set<String> drivers = new HashSet<String>();
            // get jdbc drivers
            List<URL> urls = getURLs(url);

            for (URL u : urls)
            {
                // Only .jar files are scanned for driver names. All other files still go onto the
                // class path built below.
                if (u.getFile().endsWith(".jar"))
                {
                    drivers.addAll(JdbcJarHandler.getJdbcDrivers(u));
                }
            }

            if (drivers.size() > 0)
            {
                Set<String> registered = new HashSet<String>();
                // Recorded only when at least one driver was found, and before any is registered, so
                // undeploy finds those registered before a failure. A directory without drivers gets
                // no entry, and undeploy then does nothing for it.
                deployedDrivers.put(url, registered);
                // Each driver class gets its own registration, random id and createClassLoader
                // call. All of them use the same URL list.
                for (String driver : drivers)
                {
                    List<DataSourceDriverURL> dataSourceUrls = new ArrayList<DataSourceDriverURL>();
                    for (URL path : urls)
                    {
                        DataSourceDriverURL driverUrl = new DataSourceDriverURL(path.toString());
                        dataSourceUrls.add(driverUrl);
                    }
                    List<JdbcDriverParameter> params = new ArrayList<>();
                    params.add(new JdbcDriverParameter("url", "url"));
                    params.add(new JdbcDriverParameter("username", "user"));
                    params.add(new JdbcDriverParameter("password", "password"));
                    ClassLoader classLoader = JdbcConverterUtils.createClassLoader(urls);
                    String id = "Deployed-" + UUID.randomUUID().toString();
                    JdbcDriverRegistration reg = new JdbcDriverRegistration(id, driver, null, driver, "", false, true,
                            params, "", dataSourceUrls, classLoader);
                    // initializeDriver must run before registerDriver so the registration already
                    // carries its versioned name. Any exception here stops the loop; the drivers
                    // registered before it stay in this directory's entry in deployedDrivers.
                    JdbcDriverUtils.initializeDriver(reg);
                    jdbcDataSourceRuntimeManager.registerDriver(reg);
                    registered.add(reg.getName());
                    deployerLog.info("Deployed JDBC driver:  " + driver);
                }
            }
            else
            {
                deployerLog.info("Directory :  " + importFile.getName() + " doesn't included JDBC driver");
            }
        }
        catch (Exception e)
        {
            throw new DeploymentException(e);
        }
    }

    public void undeploy(URL url) throws DeploymentException
    {
        Set<String> drivers = deployedDrivers.get(url);
        if (drivers != null)
        {
            for (String driver : drivers)
            {
                // Drivers are undeployed by their versioned name, not by the generated "Deployed-" id.
                jdbcDataSourceRuntimeManager.undeployDriver(driver);

                deployerLog.info("Undeployed JDBC driver:  " + driver);
            }
            deployedDrivers.remove(url);
        }
    }

    protected void undeployAll() throws DeploymentException
    {
    }

    /**
     * Returns the directory URL first, then every non-directory entry directly inside it.
     * Subdirectories are skipped. If listFiles returns null (not a directory or unreadable), only
     * the directory URL is returned.
     */
    private List<URL> getURLs(URL url) throws MalformedURLException
    {
        List<URL> urls = new ArrayList<>();

        urls.add(url);

        File dir = new File(url.getFile());
        File[] fileArray = dir.listFiles();
        if (fileArray != null)
        {
            for (File file : fileArray)
            {
                if (!file.isDirectory())
                {
                    urls.add(file.toURL());
                }
            }
        }

        return urls;
    }
}
