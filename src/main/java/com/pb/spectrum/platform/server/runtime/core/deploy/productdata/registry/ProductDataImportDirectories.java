/*
 * Keeps a registry of product data import directories, each a product name bound to a scan
 * directory built by the injected factory and running while it is registered. On start,
 * directories listed in a properties file under the server directory are registered before the
 * base lifecycle starts. On stop, the base lifecycle stops first, and then every scanner is
 * stopped and its entry dropped. JMX operations add or remove single entries at runtime and expose
 * the name-to-path map. Every registration goes through the private register, which keeps the
 * first entry for a name and starts its scanner only when it stores it.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.productdata.registry;

import com.g1.dcg.server.scanner.ScanDirectory;
import com.g1.dcg.server.scanner.ScanDirectoryFactory;
import com.pb.spectrum.platform.server.common.manager.AbstractSmartLifecycleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.common:manager=Product Data Import Directories", description = "Registry of Product Data Import Directories")
public class ProductDataImportDirectories extends AbstractSmartLifecycleManager
{

    private static final Log log = LogFactory.getLog(ProductDataImportDirectories.class);
    /**
     * System property naming the server root; the registry file path below is resolved against it.
     */
    private static final String SERVER_PROPERTY = "g1.server.dir";
    private static final String DEPLOYMENT_REGISTRY_PATH = "app/conf/dataimportdirectories.properties";

    /**
     * Must be injected before start, because every registration builds its scan directory through
     * it.
     */
    private ScanDirectoryFactory scanDirectoryFactory;

    /**
     * Product name to registration; each key equals the stored entry's product name, so a name
     * appears at most once.
     */
    private Map<String, RegisteredDataDirectory> deployments = new HashMap<>();

    public void setScanDirectoryFactory(ScanDirectoryFactory factory)
    {
        this.scanDirectoryFactory = factory;
    }

    /**
     * An IOException from reading the registry file is rethrown unchecked, and super.start is then
     * not reached.
     */
    @Override
    public void start()
    {
        try
        {
            registerDeployments();
            super.start();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop()
    {
        super.stop();
        unregisterDeployments();
    }

    /**
     * The location is canonicalized before the scan directory is built, so a path such as
     * /data/../imports becomes /imports. If the name is already registered, the request is only
     * logged and the scan directory made for it is not started.
     */
    @ManagedOperation(description = "Register a new import directory")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "name", description = "Name of product"),
            @ManagedOperationParameter(name = "location", description = "Absolute path to import directory")})
    public void register(String name, String location) throws IOException
    {
        File importLocation = new File(location);
        String installPath = importLocation.getCanonicalPath();
        ScanDirectory scanDirectory = createScanDirectory(installPath);
        register(new RegisteredDataDirectory(name, scanDirectory));
    }

    /**
     * An unknown name finds no entry, so the call does nothing.
     */
    @ManagedOperation(description = "Unregister an import directory")
    @ManagedOperationParameters(
            @ManagedOperationParameter(name = "name", description = "Name of product"))
    public void unregister(String name) throws IOException
    {
        unregister(deployments.get(name));
    }

    /**
     * Stops the scanner before dropping the entry; a null entry is ignored.
     */
    private void unregister(RegisteredDataDirectory deployment)
    {
        if (deployment != null)
        {
            deployment.getScanDir().stop();
            deployments.remove(deployment.getProductName());
            log.info("Unregistered [" + deployment.getProductName() + "] from " + deployment.getImportPath());
        }
    }

    /**
     * Builds a fresh map of product name to canonical import path on each call, so changes to the
     * returned map do not touch the registry.
     */
    @ManagedAttribute(description = "List of registered products")
    public Map<String, String> getDeployedModules()
    {
        Map<String, String> products = new HashMap<>();
        for (RegisteredDataDirectory current : deployments.values())
            products.put(current.getProductName(), current.getImportPath());

        return products;
    }

    /**
     * The scanner is started before the entry is stored, so an exception from start leaves the
     * name unregistered.
     */
    private void register(RegisteredDataDirectory deployment)
    {
        if (deployment != null)
        {
            String productName = deployment.getProductName();
            if (deployments.containsKey(productName))
            {
                log.warn("Import location for product " + productName + " has already been registered.  Ignoring request");
            }
            else
            {
                deployment.getScanDir().start();
                deployments.put(deployment.getProductName(), deployment);
                log.info("Registered [" + deployment.getProductName() + "] from " + deployment.getImportPath());
            }
        }
    }

    private ScanDirectory createScanDirectory(String importDir)
    {
        return scanDirectoryFactory.createScanDirectory(new File(importDir));
    }


    /**
     * Each key in the file is a product name and its value is the directory location; if the file
     * is missing, no directories are registered at startup.
     */
    private void registerDeployments() throws IOException
    {
        File propertyFile = new File(System.getProperty(SERVER_PROPERTY), DEPLOYMENT_REGISTRY_PATH);
        if (propertyFile.exists())
        {
            InputStream propertyStream = null;
            try
            {
                propertyStream = new FileInputStream(propertyFile);
                Properties directoryLocations = new Properties();
                // Properties.load keeps only the last value for a repeated key, so each name in
                // the file yields one registration.
                directoryLocations.load(propertyStream);
                for (Object name : directoryLocations.keySet())
                {
                    String location = directoryLocations.getProperty((String) name);
                    // An IOException while canonicalizing a location ends the loop and propagates
                    // to start; entries registered before it stay registered.
                    register((String) name, location);
                }
            }
            finally
            {
                if (propertyStream != null)
                    propertyStream.close();
            }
        }
    }

    /**
     * Called from stop after the base lifecycle has stopped.
     */
    private void unregisterDeployments()
    {
        // copy, since unregister removes entries from the map
        for (RegisteredDataDirectory deployment : new ArrayList<>(deployments.values()))
            unregister(deployment);
    }

    /**
     * Convenience method for reading system properties
     */
    private Properties readSystemProperties(File file) throws IOException
    {
        Properties props = new Properties();
        // A null or missing file yields empty Properties rather than an error.
        if (file != null && file.exists())
        {
            InputStream input = null;
            try
            {
                input = new FileInputStream(file);
                props.load(input);
            }
            finally
            {
                if (input != null)
                    input.close();
            }
        }
        return props;
    }

    /**
     * Pairs a product name with the scan directory that watches its import location.
     */
    private static class RegisteredDataDirectory
    {
        private String productName;
        private ScanDirectory scanDir;

        public RegisteredDataDirectory(String productName, ScanDirectory scanDir)
        {
            this.productName = productName;
            this.scanDir = scanDir;
        }

        public String getProductName()
        {
            return productName;
        }

        public ScanDirectory getScanDir()
        {
            return scanDir;
        }

        /**
         * Resolves the canonical path of the scanned directory on every call. If that fails, it
         * logs a warning and returns an empty string, so logs and the JMX map show a blank path.
         */
        public String getImportPath()
        {
            String importPath = "";
            try
            {
                importPath = scanDir.getDirectory().getCanonicalPath();
            }
            catch (IOException e)
            {
                log.warn("Import location for product " + productName + " not exist");
            }
            return importPath;
        }
    }
}
