/*
 * Writes a report template file into conf/reporttemplates before starting the server, so the
 * server imports it at start, then tests ReportRuntimeManager against the reporting datasource.
 * RUN makes table, schema and template names unique per run, so tables left in the reporting
 * database by earlier runs do not clash. Tests check the indexes built for a registered schema,
 * report output filtered by job id, cleanup by job id after a restart, refusal of a schema without
 * JOB_ID, and that shared schemas and templates stay registered until their last server lets go.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.impl.DataSchemaImpl;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.reporting.impl.ReportGenerationProperties;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportRuntimeManagerImplTest {

    /**
     * For example a UUID starting 3f2a9c1e-... becomes 3F2A9C1E, eight upper-case hex characters.
     */
    private static final String RUN = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
    private static ConfigurableApplicationContext ctx;

    @BeforeAll
    static void start() throws Exception {
        File templates = new File(CommonSystemUtils.CONF_DIR, "reporttemplates");
        templates.mkdirs();
        // The file must exist before start so the template is imported as the server starts.
        Files.write(new File(templates, "ReportTestImported.xml").toPath(), ("<reportTemplate><template>reports/ReportTestImported.jrxml</template>"
                + "<type>text</type><tablenames>RPT_IMPORTED</tablenames></reportTemplate>").getBytes(StandardCharsets.UTF_8));
        ctx = RuntimeServer.start();
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    private static ReportRuntimeManager manager() {
        return ctx.getBean(ReportRuntimeManager.class);
    }

    private static ServerDefinition local() {
        return ctx.getBean(LocalServerProvider.class).getLocalServer();
    }

    @Test
    void aJobsRowsAreReportedAndCleanedUpAfterARestart() throws Exception {
        assertNotNull(manager().getReportTemplate("ReportTestImported"));
        String table = "RPT_ADDR_" + RUN;
        // The template below reads the table this schema creates, so the schema is registered
        // first.
        manager().registerDataSchema(local(), "AddressSchema" + RUN, schema(table, true));
        manager().registerTemplate(template("reports/Addresses" + RUN + ".jrxml", table), local());

        try (Connection c = manager().getReportingDatasource().getConnection()) {
            Map<String, Set<String>> indexes = new HashMap<>();
            // Collects each index on the table as index name to the set of its column names.
            try (ResultSet rs = c.getMetaData().getIndexInfo(null, null, table, false, false)) {
                while (rs.next()) {
                    indexes.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new HashSet<>()).add(rs.getString("COLUMN_NAME"));
                }
            }
            // Expects one index on JOB_ID alone and one on JOB_ID with TABLESPACE_ID, whatever
            // their names.
            assertTrue(indexes.containsValue(Set.of("JOB_ID")), indexes.toString());
            assertTrue(indexes.containsValue(Set.of("JOB_ID", "TABLESPACE_ID")), indexes.toString());
            // Two rows for job-a and one for job-b, so the report and the cleanup can show that
            // they pick by job.
            insert(c, table, "job-a", "Main St");
            insert(c, table, "job-a", "High St");
            insert(c, table, "job-b", "Elm St");
        }

        // The template name is the file's base name, Addresses plus RUN, and the last argument
        // limits the report to job-a.
        String report = new String(manager().generateReport(new ReportGenerationProperties("Addresses" + RUN, "Addresses", "job-a")),
                StandardCharsets.UTF_8);
        assertTrue(report.contains("Main St") && report.contains("High St"), report);
        assertFalse(report.contains("Elm St"), report);

        // A restart forgets the registration; registering again keeps the existing table and its rows.
        ctx.close();
        // The new context replaces the old one, so manager() and local() now return beans of the
        // restarted server.
        ctx = RuntimeServer.start();
        manager().registerDataSchema(local(), "AddressSchema" + RUN, schema(table, true));
        // Only job-a's rows are removed, leaving the single job-b row.
        manager().cleanupReportSchemas(Collections.singletonList("job-a"));
        assertEquals(Arrays.asList("job-b"), jobIds(table));
    }

    @Test
    void aSchemaWithoutJobIdIsRefusedAndNotCreated() throws Exception {
        String table = "RPT_NOJOB_" + RUN;
        // Without JOB_ID the schema is refused with a ValidationException cause that names the
        // column.
        ReportRuntimeException e = assertThrows(ReportRuntimeException.class,
                () -> manager().registerDataSchema(local(), "NoJob" + RUN, schema(table, false)));
        assertInstanceOf(ValidationException.class, e.getCause());
        assertTrue(e.getCause().getMessage().contains("JOB_ID"), e.getCause().getMessage());
        // Neither the manager's model nor the database holds the table after the refusal.
        assertNull(ctx.getBean(ReportRuntimeManagerImpl.class).getDatabase().findTable(table));
        try (Connection c = manager().getReportingDatasource().getConnection();
             ResultSet rs = c.getMetaData().getTables(null, null, table, null)) {
            assertFalse(rs.next());
        }
    }

    @Test
    void aSharedSchemaIsDroppedWhenItsLastServerUnregisters() throws Exception {
        String table = "RPT_SHARED_" + RUN;
        // A second server id, so the same schema is held by two servers.
        ServerDefinition remote = new ServerDefinition("remote-" + RUN, true);
        manager().registerDataSchema(local(), "Shared" + RUN, schema(table, true));
        manager().registerDataSchema(remote, "Shared" + RUN, schema(table, true));
        // The remote server still holds the schema, so the table stays.
        manager().unregisterDataSchema(local(), "Shared" + RUN);
        assertNotNull(ctx.getBean(ReportRuntimeManagerImpl.class).getDatabase().findTable(table));
        // The last holder is gone, so the table is dropped.
        manager().unregisterDataSchema(remote, "Shared" + RUN);
        assertNull(ctx.getBean(ReportRuntimeManagerImpl.class).getDatabase().findTable(table));
    }

    @Test
    void templatesAreKeptPerServer() throws Exception {
        ServerDefinition remote = new ServerDefinition("remote-tpl-" + RUN, true);
        // Both is held by the local and the remote server, RemoteOnly by the remote one alone.
        manager().registerTemplate(template("Both" + RUN + ".jrxml", "T"), local());
        manager().registerTemplate(template("Both" + RUN + ".jrxml", "T"), remote);
        manager().registerTemplate(template("RemoteOnly" + RUN + ".jrxml", "T"), remote);
        // Removes RemoteOnly, while Both stays because the local server still holds it.
        manager().unregisterAllTemplates(remote);
        assertNull(manager().getReportTemplate("RemoteOnly" + RUN));
        assertNotNull(manager().getReportTemplate("Both" + RUN));
        manager().unregisterTemplate(template("Both" + RUN + ".jrxml", "T"), local());
        assertNull(manager().getReportTemplate("Both" + RUN));
    }

    @Test
    void anUnknownTemplateFailsGenerateReport() {
        ReportRuntimeException e = assertThrows(ReportRuntimeException.class,
                () -> manager().generateReport(new ReportGenerationProperties("NoSuch" + RUN, "x", "job-a")));
        assertTrue(e.getMessage().contains("NoSuch" + RUN), e.getMessage());
    }

    /**
     * VARCHAR(64) columns JOB_ID, TABLESPACE_ID and ADDRESS, or just the last two when withJobId
     * is false.
     */
    private static DataSchema schema(String table, boolean withJobId) {
        Table t = new Table();
        t.setName(table);
        for (String name : withJobId ? new String[] {"JOB_ID", "TABLESPACE_ID", "ADDRESS"} : new String[] {"TABLESPACE_ID", "ADDRESS"}) {
            Column column = new Column();
            column.setName(name);
            column.setTypeCode(Types.VARCHAR);
            column.setSize("64");
            t.addColumn(column);
        }
        Database db = new Database();
        db.addTable(t);
        return new DataSchemaImpl(db);
    }

    /**
     * A text template over a single table; its name comes from the file's base name.
     */
    private static ReportTemplateSpecification template(String file, String table) {
        ReportTemplateSpecification spec = new ReportTemplateSpecification();
        spec.setTemplate(file);
        spec.setType("text");
        spec.setTableNames(Collections.singletonList(table));
        return spec;
    }

    private static void insert(Connection c, String table, String jobId, String address) throws Exception {
        // The table name is joined into the SQL because identifiers cannot be bound as parameters;
        // every row gets tablespace ts-1.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (JOB_ID, TABLESPACE_ID, ADDRESS) VALUES (?, ?, ?)")) {
            ps.setString(1, jobId);
            ps.setString(2, "ts-1");
            ps.setString(3, address);
            ps.executeUpdate();
        }
    }

    /**
     * Every JOB_ID in the table, one entry per row, in the order the query returns them.
     */
    private static List<String> jobIds(String table) throws Exception {
        try (Connection c = manager().getReportingDatasource().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT JOB_ID FROM " + table);
             ResultSet rs = ps.executeQuery()) {
            List<String> ids = new java.util.ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        }
    }
}
