/*
 * Manages JDBC drivers and data sources at runtime. On start it deploys each configured driver,
 * registering it with the driver runtime manager and also as a resource connection whose property
 * list comes from the driver's connection string template. Registering and unregistering a driver
 * keep the runtime state and the persisted configuration in step. Connection tests and
 * quote-identifier lookups open a real connection from the data source factory and then close it.
 * Entity metadata and item browsing are handed to a browser that the browser factory picks for
 * each connection. Every setter must be called before start or any other method, because each
 * collaborator field is used without a null check.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.connection.DescriptionMetadata;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.jdbc.JdbcProperties;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.connection.jdbc.JdbcDataSourceResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=JdbcDataSourceRuntimeManager", description = "JDBC DataSource Runtime Manager")
public class JdbcDataSourceRuntimeManagerImpl implements JdbcDataSourceRuntimeManager, com.g1.dcg.stage.DataSourceFactory
{
   /**
    * The logger is named after JdbcDataSourceRuntimeProvider rather than this class, so its
    * messages appear under that category.
    */
   private static final Logger logger = LoggerFactory.getLogger(JdbcDataSourceRuntimeProvider.class);

   /**
    * These collaborators are injected through the setters below and have no defaults.
    */
   private JdbcDataSourceConfigurationProvider   jdbcDataSourceConfigProvider;
   private JdbcDriverRuntimeManager jdbcDriverRuntimeManager;
   private JdbcDataSourceFactory jdbcDataSourceFactory;
   private DataSourceBrowserFactory dataSourceBrowserFactory;
   private ResourceConnectionRuntimeManager resourceConnectionRuntimeManager;
   private JdbcDataSourceResourceConnectionFactoryProvider jdbcDataSourceResourceConnectionFactoryProvider;

   public void setJdbcDataSourceConfigurationProvider(final JdbcDataSourceConfigurationProvider configProvider)
   {
      jdbcDataSourceConfigProvider = configProvider;
   }

   public void setJdbcDriverRuntimeManager(final JdbcDriverRuntimeManager jdbcDriverRuntimeManager)
   {
      this.jdbcDriverRuntimeManager = jdbcDriverRuntimeManager;
   }

   public void setJdbcDataSourceFactory(final JdbcDataSourceFactory jdbcDataSourceFactory)
   {
      this.jdbcDataSourceFactory = jdbcDataSourceFactory;
   }

   public void setDataSourceBrowserFactory(final DataSourceBrowserFactory dataSourceBrowserFactory)
   {
      this.dataSourceBrowserFactory = dataSourceBrowserFactory;
   }

   public void setResourceConnectionRuntimeManager(ResourceConnectionRuntimeManager resourceConnectionRuntimeManager)
   {
      this.resourceConnectionRuntimeManager = resourceConnectionRuntimeManager;
   }

   public void setJdbcDataSourceResourceConnectionFactoryProvider(JdbcDataSourceResourceConnectionFactoryProvider jdbcDataSourceResourceConnectionFactoryProvider)
   {
      this.jdbcDataSourceResourceConnectionFactoryProvider = jdbcDataSourceResourceConnectionFactoryProvider;
   }

   /**
    * Deploys the configured drivers one at a time. An exception from any deployDriver call ends
    * the loop, so the drivers after it stay unregistered.
    */
   @SystemMethod
   public void start() throws DataSourceRuntimeException
   {
      // register configured driver connections with the runtime
      for (final DataSourceDriver dataSourceDriver : jdbcDataSourceConfigProvider.listDataSourceDrivers())
      {
         deployDriver(dataSourceDriver);
      }
   }

   /**
    * Does nothing, so drivers and resource connections registered by start stay registered.
    */
   public void stop()
   {

   }

   /**
    * Returns true only when a connection can be opened and closed. Every failure, including the
    * explicit ones thrown inside the try, comes out as a DataSourceRuntimeException built by the
    * catch block.
    */
   public boolean testConnection(JdbcDataSourceConnection dataSourceConnection) throws DataSourceRuntimeException {
      if (dataSourceConnection == null)
         throw new IllegalArgumentException("dataSourceConnection cannot be null");

      try
      {
         DataSource dataSource = jdbcDataSourceFactory.create(dataSourceConnection);

         Connection connection = dataSource.getConnection();
         // A null connection is turned into an error that names the JDBC URL built from the
         // driver's template and the connection's options. The driver is looked up by the
         // connection's own name.
         if (connection == null)
         {
            JdbcDriverRegistration dataSourceDriver = jdbcDriverRuntimeManager.getDriverRegistration(dataSourceConnection.getName());

            if (dataSourceDriver == null)
               throw new DataSourceRuntimeException("DataSourceDriver is null");

            String connectionStringTemplate = dataSourceDriver.getConnectionStringTemplate();

            if (connectionStringTemplate == null)
               throw new DataSourceRuntimeException("Connection string is null");

            Map<String, String> options = dataSourceConnection.getOptions();
            String jdbcUrl = JdbcConverterUtils.buildUrl(connectionStringTemplate, options);
            throw new DataSourceRuntimeException("Could not get connection for connection string: " + jdbcUrl);
         }
         connection.close();
         return true;
      }
      catch (Exception e)
      {
         // The message carries the root cause. The stack trace is logged only at trace level,
         // while debug level logs the message alone.
         Throwable t = ThrowableUtil.getRootCause(e);

         String message =  "Exception while trying to connect to DataSource: " + dataSourceConnection.getName() + ": " + t;
         if (logger.isTraceEnabled())
            logger.trace(message, t);
         else if (logger.isDebugEnabled())
            logger.debug(message);

         throw new DataSourceRuntimeException(message, t);
      }
   }

   /**
    * Both arguments must be non-null. The browser depends on the connection, and the error for a
    * missing browser prints the connection's toString.
    */
   @ManagedOperation(description = "Export a dataflow by ID as XML")
   @ManagedOperationParameters( { @ManagedOperationParameter( name = "connectionName", description = "Connection Name"),
                                  @ManagedOperationParameter( name = "path", description = "Path" )} )
   public DataSourceEntity getEntityMetadata(JdbcDataSourceConnection connection, String path) throws DataSourceRuntimeException
   {
      if (connection == null)
         throw new IllegalArgumentException("connection cannot be null");
      if (path == null)
         throw new IllegalArgumentException("path cannot be null");

      DataSourceBrowser browser = dataSourceBrowserFactory.getBrowser(connection);
      if (browser == null)
         throw new DataSourceRuntimeException("Unable to load datasource browser for type: " + connection);
      return browser.loadEntityMetadata(connection, path);
   }

   /**
    * Uses the same null checks and browser lookup as getEntityMetadata. The filter is passed to
    * the browser unchecked.
    */
   public Set<DataSourceItem> findDataSourceItems(JdbcDataSourceConnection connection, String path, String filter, int access) throws DataSourceRuntimeException
   {
      if (connection == null)
         throw new IllegalArgumentException("connectionName cannot be null");
      if (path == null)
         throw new IllegalArgumentException("path cannot be null");

      DataSourceBrowser browser = dataSourceBrowserFactory.getBrowser(connection);
      if (browser == null)
         throw new DataSourceRuntimeException("Unable to load datasource browser for type: " + connection);

      // access 0 browses for read, anything else for write
      if (access == 0)
         return browser.browseForRead(connection, path, filter);
      return browser.browseForWrite(connection, path, filter);
   }


   /**
    * Opens a connection only to read the quote string from DatabaseMetaData. Under JDBC that
    * string is a single space when the database does not support quoted identifiers.
    */
   public String getQuoteIdentifier(JdbcDataSourceConnection dataSourceConnection) throws DataSourceRuntimeException {
      if (dataSourceConnection == null)
         throw new IllegalArgumentException("dataSourceConnection cannot be null");


      String quoteIdentifier;
      Connection connection = null;

      try
      {
         DataSource dataSource = jdbcDataSourceFactory.create(dataSourceConnection);
         connection = dataSource.getConnection();
         DatabaseMetaData dbMetadata = connection.getMetaData();
         quoteIdentifier = dbMetadata.getIdentifierQuoteString();
      }
      catch (Exception e)
      {
         throw new DataSourceRuntimeException("Exception encountered while attempting to fetch the Quote Identifier for DataSourceConnection : " + dataSourceConnection.toString(), e);
      }
      finally
      {
         // closeQuietly accepts the null left here when create or getConnection threw, and it
         // suppresses errors on close.
         DbUtils.closeQuietly(connection);
      }

      return quoteIdentifier;
   }

   /**
    * The driver is deployed to the runtime first and persisted afterwards. If deployDriver throws,
    * the configuration is left unchanged.
    */
   @Override
   public void registerDriver(JdbcDriverRegistration registration) throws DataSourceRuntimeException
   {

      DataSourceDriver dataSourceDriver = JdbcConverterUtils.convertToConfig(registration);
      deployDriver(dataSourceDriver);
      jdbcDataSourceConfigProvider.deployDriver(dataSourceDriver);
   }

   /**
    * The configuration provider's undeployDriver runs here even when the runtime has no
    * registration for this name. For a registered driver, undeployDriver has already called it
    * once.
    */
   @Override
   public void unregisterDriver(String name) throws DataSourceRuntimeException
   {
      undeployDriver(name);
      jdbcDataSourceConfigProvider.undeployDriver(name);
   }

   /**
    * Reads the named connection from configuration and converts it to its runtime form. Only
    * DataSourceConfigurationException is wrapped; anything else propagates as is.
    */
   @Override
   public JdbcDataSourceConnection getConnection(String name) throws DataSourceRuntimeException
   {
      try
      {
         DataSourceConnection dataSourceConnection =  jdbcDataSourceConfigProvider.getConnectionByName(name);
         return JdbcConverterUtils.convertToRuntime(dataSourceConnection);
      }
      catch (DataSourceConfigurationException e)
      {
         throw new DataSourceRuntimeException(e);
      }
   }

   /**
    * The driver is registered with the driver runtime manager before the resource connection is
    * built. If the resource registration fails afterwards, the driver stays registered with that
    * manager.
    */
   public void deployDriver(DataSourceDriver dataSourceDriver) throws DataSourceRuntimeException
   {
      try
      {
         JdbcDriverRegistration jdbcDriverRegistration = JdbcConverterUtils.convert(dataSourceDriver);
         jdbcDriverRuntimeManager.registerDriver(jdbcDriverRegistration);

         ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
         registration.setConnectionName(dataSourceDriver.getName());
         // This factory class string is the same one undeployDriver puts into the
         // ResourceConnectionType it removes, which pairs registration with removal.
         registration.setConnectionFactoryClass("Platform.JdbcDataSourceResourceConnectionFactory");
         registration.setDescription(new DescriptionMetadata(""));
         registration.setCarConnectionName("");
         registration.setSecurityType("Resource Connection.Jdbc Driver");
         registration.setFactory(jdbcDataSourceResourceConnectionFactoryProvider.createFactory(dataSourceDriver));

         List<PropertyMetadata> properties = new ArrayList<>();
         // With a template, the properties are those parsed from the template plus one per
         // declared driver parameter. A null, empty or whitespace-only template falls back to the
         // generic URL, username and password properties.
         if(StringUtils.isNotBlank(dataSourceDriver.getConnectionStringTemplate()))
         {
            properties.addAll(JdbcProperties.CONNECTION.getPropertiesMetadata(dataSourceDriver.getConnectionStringTemplate()));
            properties.addAll(dataSourceDriver.getParameters().stream().map(JdbcProperties.CONNECTION::getPropertyMetadata).collect(Collectors.toList()));
         }
         else
         {
            properties.add(JdbcProperties.CONNECTION.URL);
            properties.add(JdbcProperties.CONNECTION.USERNAME);
            properties.add(JdbcProperties.CONNECTION.PASSWORD);
         }
         registration.setProperties(properties);

         resourceConnectionRuntimeManager.registerResourceConnection(registration);
      }
      catch (ResourceConnectionException | MalformedURLException e)
      {
         // Failures from driver conversion or resource registration are wrapped as
         // DataSourceRuntimeException.
         throw new DataSourceRuntimeException(e);
      }
   }

   /**
    * Names with no runtime registration are ignored. For a known driver it removes the
    * configuration, then the runtime driver, then its resource connection.
    */
   @Override
   public void undeployDriver(String name)
   {
      JdbcDriverRegistration registration = jdbcDriverRuntimeManager.getDriverRegistration(name);
      if (registration != null)
      {
         jdbcDataSourceConfigProvider.undeployDriver(name);
         jdbcDriverRuntimeManager.unregisterDriver(name);
         resourceConnectionRuntimeManager.unregisterResourceConnection(new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory", name));
      }
   }
}
