/*
 * Keeps report templates and reporting data schemas registered per server, and generates reports
 * from those templates. The ReportEngine builds templates from specifications, and they are stored
 * in a ServerAwareMap keyed by template name and server id. start loads the imported definitions
 * for the local server. Data schemas are shared by server id: the first registration of a name
 * validates its tables, adds JOB_ID indexes and creates any missing tables through the reporting
 * DataSource, and the registration is dropped when its last server leaves. cleanupReportSchemas
 * deletes a job's rows from every table of every registered schema.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.g1.cdq.sql.DBUtil;
import com.pb.spectrum.platform.server.common.collections.distributed.ServerAwareMap;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportException;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecificationFactory;
import com.pb.spectrum.platform.server.common.reporting.impl.ReportEngine;
import com.pb.spectrum.platform.server.common.reporting.impl.ReportGenerationProperties;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportRuntimeManagerImpl implements ReportRuntimeManager {

    /**
     * The logger is named after the interface, not this implementation class.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportRuntimeManager.class);

    /**
     * Each table gives one statement built from the prefix, the table name and the suffix; for
     * table ORDERS this is "DELETE FROM ORDERS WHERE JOB_ID = ?".
     */
    private static final String CLEANUP_SQL_PREFIX = "DELETE FROM ";
    private static final String CLEANUP_SQL_SUFFIX = " WHERE JOB_ID = ?";
    /**
     * initialize rejects any table that lacks either of these columns and makes sure both are
     * indexed.
     */
    private static final String TABLESPACE_ID = "TABLESPACE_ID";
    private static final String JOB_ID = "JOB_ID";

    private ReportTemplateConfigurationProvider reportTemplateProvider;
    private ReportTemplateSpecificationFactory reportTemplateSpecificationFactory;
    private ReportEngine engine;
    /**
     * Entries are keyed by template name and server id together, so several servers can each hold
     * a template with the same name.
     */
    private ServerAwareMap<String, ReportTemplate> registeredTemplates;
    /**
     * Filled lazily by getLocalServer on its first call.
     */
    private ServerDefinition localServer;
    private LocalServerProvider localServerConfigProvider;

    private DataSource reportingDatasource;
    /**
     * Maps a schema name to its registration and the set of server ids using it. The synchronized
     * register and unregister methods make the lookup and create-or-update steps happen as one
     * unit.
     */
    private Map<String, DataSchemaRegistration> registeredSchemas = Collections.synchronizedMap(new HashMap<String, DataSchemaRegistration>());

    /**
     * Filled only through the public registerTemplate(spec, server) path. It lets
     * unregisterTemplate(spec, server) find the name of the template that the engine created for
     * that specification.
     */
    private Map<ReportTemplateSpecification, String> templateSpecNameMap = new ConcurrentHashMap<ReportTemplateSpecification, String>();


    public void setLocalServerConfigurationProvider(LocalServerProvider configProvider) {
        this.localServerConfigProvider = configProvider;
    }

    public void setReportTemplateConfigurationProvider(ReportTemplateConfigurationProvider configProvider) {
        this.reportTemplateProvider = configProvider;
    }

    public void setReportTemplateSpecificationFactory(ReportTemplateSpecificationFactory reportTemplateSpecificationFactory) {
        this.reportTemplateSpecificationFactory = reportTemplateSpecificationFactory;
    }

    public void setReportEngine(ReportEngine rptEngine) {
        this.engine = rptEngine;
    }

    public void setRegisteredTemplates(ServerAwareMap<String, ReportTemplate> registeredTemplates) {
        this.registeredTemplates = registeredTemplates;
    }

    public void setReportingDataSource(DataSource newDS) {
        this.reportingDatasource = newDS;
    }

    /**
     * Load all the templates from application config and register them with the reporting engine.
     * Templates that fail to register are logged and skipped.
     *
     * @throws ReportConfigurationException if error listing the imported report templates
     */
    public void start() throws ReportConfigurationException {
        Collection<ReportTemplateDefinition> reportTemplateDefinitions = reportTemplateProvider.listImportedReportTemplates();

        for (ReportTemplateDefinition reportTemplateDefinition : reportTemplateDefinitions) {
            // Only ReportRuntimeException is caught per definition; any other exception stops the
            // loop and leaves start.
            try {
                registerTemplate(reportTemplateDefinition);
            } catch (ReportRuntimeException e) {
                logger.error("Unable to deploy report template: " + reportTemplateDefinition.getId(), e);
            }
        }
    }

    /**
     * No shutdown work is done, so registered templates and schemas stay in memory.
     */
    public void stop() {

    }

    /**
     * Merges the tables of all registered schemas into one model. When two schemas share a table
     * name, the first table met wins and later ones are skipped. The Table objects are added as
     * they are, not copied.
     */
    public Database getDatabase() {
        Database db = new Database();
        for (DataSchemaRegistration currentSchema : registeredSchemas.values()) {
            for (Table table : currentSchema.getDatabase().getTables()) {
                if (db.findTable(table.getName()) == null) {
                    db.addTable(table);
                }
            }
        }

        return db;
    }

    /**
     * Create TemplateSpecification from a Report Template Definition and use it to register a template
     *
     * @param reportTemplateDefinition the definition for the report to be registered
     * @throws ReportRuntimeException if error creating template specification from report template definition
     */
    public void registerTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportRuntimeException {
        try {
            ReportTemplateSpecification reportTemplateSpecification = reportTemplateSpecificationFactory.create(reportTemplateDefinition);
            // Templates loaded from a definition use the local server and are not recorded in
            // templateSpecNameMap. They are removed by definition id through
            // unregisterTemplate(ReportTemplateDefinition).
            registerTemplate(reportTemplateSpecification, getLocalServer(), false);

        } catch (ReportException e) {
            throw new ReportRuntimeException(e);
        }

    }

    /**
     * Remove a template from the template manager's collection
     *
     * @param reportTemplateDefinition to be removed
     * @throws ReportRuntimeException if the id in the definition is null
     */
    public void unregisterTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportRuntimeException {
        unregisterTemplate(reportTemplateDefinition, getLocalServer());
    }

    @Override
    public synchronized void registerDataSchema(ServerDefinition server, String name, DataSchema schema) throws ReportRuntimeException {
        // If the name is already registered, the schema argument is ignored and only the server is
        // added. For example, if server A registers "S" and server B then registers "S" with other
        // tables, the first tables stay and B's id is simply recorded.
        DataSchemaRegistration registeredSchema = registeredSchemas.get(name);

        if (registeredSchema == null) {
            // First time registering schema so create it.
            try {
                // initialize stores the new registration in registeredSchemas itself, before
                // returning it.
                registeredSchema = initialize(name, schema);
            } catch (SQLException | ValidationException e) {
                throw new ReportRuntimeException(e);
            }
        }

        // Record the server as a user of this schema.
        registeredSchema.addServer(server.getId());
    }

    @Override
    public synchronized void unregisterDataSchema(ServerDefinition server, String name) {
        DataSchemaRegistration registeredSchema = registeredSchemas.get(name);
        if (registeredSchema == null) {
            return;
        }

        // Once the last server is removed, only the in-memory registration goes away; the database
        // tables stay, and a later registration re-runs initialize, which skips tables that
        // already exist.
        registeredSchema.removeServer(server.getId());

        if (registeredSchema.getServers().size() == 0) {
            // No more servers use this schema, remove its registration.
            registeredSchemas.remove(name);
        }
    }

    @Override
    public void cleanupReportSchemas(List<String> jobIds) {
        // A null or empty list returns without opening a connection.
        if (jobIds == null || jobIds.size() == 0) {
            return;
        }

        // The set removes duplicates, so a table name shared by two schemas gets a single DELETE
        // statement.
        Set<String> preparedSQLs = new HashSet<>();
        for (DataSchemaRegistration dataSchemaRegistration : registeredSchemas.values()) {
            Database database = dataSchemaRegistration.getDatabase();
            for (Table table : database.getTables()) {
                preparedSQLs.add(CLEANUP_SQL_PREFIX + table.getName() + CLEANUP_SQL_SUFFIX);
            }
        }

        Connection connection = null;
        try {
            // All deletes for all jobs run on one connection and are committed together. Any
            // failure rolls back the whole batch and is only logged, so the caller gets no
            // exception.
            connection = reportingDatasource.getConnection();
            for (String jobId : jobIds) {
                cleanupReportSchema(jobId, preparedSQLs, connection);
            }
            DbUtils.commitAndCloseQuietly(connection);
        } catch (Exception e) {
            DbUtils.rollbackAndCloseQuietly(connection);
            logger.error("Exception during cleanup of reporting tables", e);
        }
    }

    /**
     * A statement is prepared and executed for each table. For 2 job ids and 3 tables,
     * cleanupReportSchemas therefore runs 6 DELETE statements.
     */
    private void cleanupReportSchema(String jobId, Set<String> preparedSQLs, Connection connection) throws SQLException {
        assert jobId != null : "jobId cannot be null";
        for (String sql : preparedSQLs) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, jobId);
                preparedStatement.execute();
            }
        }
    }

    @Override
    public byte[] generateReport(ReportGenerationProperties reportProps) throws ReportRuntimeException {
        logger.debug("Generating report {}", reportProps.getReportLabel());
        // A name with no registered template fails with an exception that includes the name,
        // before the engine is called.
        ReportTemplate template = getReportTemplate(reportProps.getReportTemplateName());
        if (template == null) {
            throw new ReportRuntimeException("Unknown report template [" + reportProps.getReportTemplateName() + "]");
        }

        try {
            return engine.generateReport(template, reportProps);
        } catch (ReportException e) {
            throw new ReportRuntimeException(e);
        }
    }

    @Override
    public ReportTemplate getReportTemplate(String reportName) {

        // Find the template registered under the specified report name
        return registeredTemplates.get(reportName);
    }

    @Override
    public void unregisterTemplate(ReportTemplateSpecification templateSpec, ServerDefinition server) {
        // The mapping is removed first, so a second call for the same specification does nothing.
        // A specification that was never registered through the saving path is ignored without
        // error.
        String templateName = templateSpecNameMap.remove(templateSpec);
        if(templateName!=null) {
            unregisterTemplate(server, templateName);
        }
    }

    /**
     * Remove the template from the template manager's collection
     *
     * @param templateDef For a template to be unregistered
     * @throws ReportRuntimeException if the id in the templateDef is null
     */
    private void unregisterTemplate(ReportTemplateDefinition templateDef, ServerDefinition server) throws ReportRuntimeException {
        assert server != null;

        String templateName = templateDef.getId();
        if (templateName == null) {
            throw new ReportRuntimeException("templateName cannot be null");
        }

        unregisterTemplate(server,  templateName);
    }

    private void unregisterTemplate(ServerDefinition server, String templateName) {
        // Removes only this server's entry under the name; other servers' templates with the same
        // name stay registered.
        registeredTemplates.remove(templateName, server.getId());
    }

    /**
     * Unregister all the templates for the given server.
     * @param server The server to remove.
     */
    public void unregisterAllTemplates(ServerDefinition server) {
        registeredTemplates.removeServer(server.getId());
    }

    /**
     * Register a template template specification.
     * @param templateSpec The template specification.
     * @param server The server to register the template for.
     * @throws ReportRuntimeException In case of exception.
     */
    @Override
    public void registerTemplate(ReportTemplateSpecification templateSpec, ServerDefinition server) throws ReportRuntimeException {

        try {
            // Passes true so this specification's template name is saved and
            // unregisterTemplate(spec, server) can find it later.
            registerTemplate(templateSpec, server, true);
        } catch (ReportException e) {
            throw new ReportRuntimeException(e);
        }
    }

    /**
     * Create a ReportTemplate from the specification and register it
     *
     * @param templateSpec For the template to be registered
     * @throws ReportException if the template cannot be created
     */
    private void registerTemplate(ReportTemplateSpecification templateSpec, ServerDefinition server, boolean saveTemplateName) throws ReportException {
        logger.debug("Registering Template {}", templateSpec);

        assert templateSpec != null;
        assert server != null;

        // The key uses the name of the template the engine creates, not any name taken directly
        // from the specification.
        ReportTemplate newTemplate = engine.createTemplate(templateSpec);
        registeredTemplates.put(newTemplate.getName(), server.getId(), newTemplate);

        // Save the mapping so we can unregister it
        if(saveTemplateName) {
            templateSpecNameMap.put(templateSpec, newTemplate.getName());
        }
    }

    @Override
    public Collection<ReportTemplate> listReportTemplates(){
        return registeredTemplates.getAll();
    }

    @Override
    public DataSource getReportingDatasource() {
        return reportingDatasource;
    }

    /**
     * Synchronized lazy lookup: the first call asks the provider, and later calls return the
     * cached definition.
     */
    private synchronized ServerDefinition getLocalServer() {
        if (localServer == null) {
            localServer = localServerConfigProvider.getLocalServer();
        }

        return localServer;
    }

    /**
     * Initialize the database tables for generating the reports
     *
     * @throws java.sql.SQLException if error attempting to create tables
     */
    private DataSchemaRegistration initialize(String name, DataSchema dataSchema) throws SQLException, ValidationException {
        // Every table is checked before anything is built, and all missing-column errors are
        // gathered into one ValidationException. If any table fails, no index is added and no
        // table is created.
        ValidationResults results = new ValidationResults();
        Database database = dataSchema.getDatabase();

        for (Table table : database.getTables()) {
            Column tablespaceIdColumn = table.findColumn(TABLESPACE_ID);
            if (tablespaceIdColumn == null) {
                results.addError(ValidationErrorType.Report, table.getName(), "Table [" + table.getName() + "] does not have a " + TABLESPACE_ID + " column.");
            }

            Column jobIdColumn = table.findColumn(JOB_ID);
            if (jobIdColumn == null) {
                results.addError(ValidationErrorType.Report, table.getName(), "Table [" + table.getName() + "] does not have a " + JOB_ID + " column.");
            }
        }

        if(!results.isSuccess()) {
            throw new ValidationException(results);
        }

        // Make sure all tables have indexes on the JOB_ID and TABLESPACE_ID columns.
        for (Table table : database.getTables()) {
            // A single-column index on JOB_ID matches case-insensitively. A two-column index
            // matches only if it covers both columns, in either order; for example (TABLESPACE_ID,
            // JOB_ID) counts, but (JOB_ID, TABLESPACE_ID, X) does not.
            boolean hasJobId = false;
            boolean hasJobIdTablespaceId = false;
            for (Index index : table.getIndices()) {
                if (index.getColumnCount() == 1 && index.getColumns()[0].getName().equalsIgnoreCase(JOB_ID)) {
                    hasJobId = true;
                }
                if (index.getColumnCount() == 2) {
                    Set<String> columnNames = new HashSet<>();
                    for (IndexColumn indexColumn : index.getColumns()) {
                        columnNames.add(indexColumn.getName().toUpperCase());
                    }

                    if (columnNames.contains(JOB_ID) && columnNames.contains(TABLESPACE_ID)) {
                        hasJobIdTablespaceId = true;
                    }
                }
            }

            if (!hasJobId) {
                logger.debug("Adding JOB_ID index for reporting table: {}", table.getName());
                Index index = new NonUniqueIndex();
                // Index names come from the table name; for table ORDERS they are ORDERS_JOB_ID
                // and ORDERS_JOB_ID_TABLESPACE_ID.
                index.setName(table.getName() + "_" + JOB_ID);
                IndexColumn indexColumn = new IndexColumn();
                // findColumn cannot return null here, because validation above has already
                // required JOB_ID and TABLESPACE_ID on every table.
                indexColumn.setColumn(table.findColumn(JOB_ID));
                index.addColumn(indexColumn);
                table.addIndex(index);
            }


            if (!hasJobIdTablespaceId) {
                logger.debug("Adding JOB_ID and TABLESPACE_ID index for reporting table: {}", table.getName());
                Index index = new NonUniqueIndex();
                index.setName(table.getName() + "_" + JOB_ID + "_" + TABLESPACE_ID);
                IndexColumn indexColumn = new IndexColumn();
                indexColumn.setColumn(table.findColumn(JOB_ID));
                index.addColumn(indexColumn);
                indexColumn = new IndexColumn();
                indexColumn.setColumn(table.findColumn(TABLESPACE_ID));
                index.addColumn(indexColumn);
                table.addIndex(index);
            }
        }

        Connection connection = null;
        try {

            // Filter any tables that already exist from being created.
            Platform platform = getPlatform();
            // Filtering works on a separate Database, so the registered model keeps every table,
            // including ones that already exist, for getDatabase and for the cleanup deletes.
            Database filteredDatabase = new Database();
            filteredDatabase.mergeWith(database);
            connection = reportingDatasource.getConnection();
            // Tables that already exist are left as they are, even if their columns or indexes
            // differ from the schema.
            filterExistingTables(filteredDatabase, connection);

            logger.info("Creating reporting schema for: " + name);
            // The generated DDL contains no drop statements, and it is produced in
            // continue-on-error mode.
            String createDDL = platform.getCreateTablesSql(filteredDatabase, false, true);
            logger.debug("Generated DDL: \n{}", createDDL);

            // Statement failures are counted instead of thrown; a nonzero count is only logged,
            // and the schema is still registered.
            int errors = platform.evaluateBatch(connection, createDDL, true);
            if (errors > 0) {
                logger.warn("Errors during generation of report schema for [" + name + "]: " + errors);
            }

            connection.commit();

            DataSchemaRegistration registeredSchema = new DataSchemaRegistration();
            registeredSchema.setName(name);
            registeredSchema.setDatabase(database);
            // The registration is stored only after the DDL is committed. An SQLException rolls
            // back and registers nothing.
            registeredSchemas.put(name, registeredSchema);
            return registeredSchema;
        } catch (SQLException ex) {
            if (connection != null) {
                connection.rollback();
            }
            throw ex;
        } finally {
            // The connection is closed in every path, including after a rollback.
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Filter all tables that already exist from the given database, so they aren't created.
     *
     * @param database   the database to filter.
     * @param connection the jdbc connection to the database
     * @throws SQLException if error getting table metadata from database.
     */
    private void filterExistingTables(Database database, Connection connection) throws SQLException {
        for (Table table : database.getTables()) {
            // Existence is checked on the same connection that will run the DDL.
            if (DBUtil.tableExists(table.getName(), connection)) {
                database.removeTable(table);
            }
        }
    }

    private Platform getPlatform() throws SQLException {
        // createNewPlatformInstance returns null for a database product it does not support.
        Platform platform = PlatformFactory.createNewPlatformInstance(reportingDatasource);

        if (platform == null) {
            // The connection opened here is used only to name the unsupported database product in
            // the message, and closed again.
            try (Connection connection = reportingDatasource.getConnection()) {
                // This branch always throws; the try-with-resources closes the connection that was
                // opened only to read the product name.
                throw new IllegalArgumentException("Unsupported DB Type '" + connection.getMetaData().getDatabaseProductName() + "', supported types are '" +
                        Arrays.asList(PlatformFactory.getSupportedPlatforms()) + "'");
            }
        }
        // Use case-sensitive, quoted table and column names.
        platform.setDelimitedIdentifierModeOn(true);
        // Each call builds a new platform with delimited-identifier mode on, so the generated DDL
        // quotes its identifiers.
        return platform;

    }

}
