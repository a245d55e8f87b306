/*
 * Checks that a job whose stage stores rows into its report table ends with a generated report
 * that lists them, and that cleaning up the job's report schema removes those rows. One server is
 * started for the class; the test registers a stage with its own table schema and a report
 * template over that table, runs a one-stage dataflow, reads the report from the job status, then
 * cleans up and generates the report again. A random suffix on the stage, table and template names
 * keeps them apart from those of other runs.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Report;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.impl.DataSchemaImpl;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.reporting.impl.ReportGenerationProperties;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.job.impl.JobRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Collections;
import java.util.UUID;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class JobReportTest {
    /**
     * Eight upper-case hex characters from a random UUID, e.g. 3F9A12BC, appended to the table,
     * stage and template names.
     */
    private static final String RUN = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
    private static ConfigurableApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = RuntimeServer.start();
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void aJobWhoseStageStoresRowsGetsAReportThatListsThem() throws Exception {
        String table = "RPT_JOB_" + RUN;
        StageMetadata metadata = new StageMetadata();
        metadata.setName("reportWriter" + RUN);
        // The table declared in this schema is the one the stage's Report reports as active; a
        // table it does not declare is not.
        metadata.setSchema(new DataSchemaImpl(database(table)));
        ctx.getBean(StageRuntimeManager.class).register(new StageRegistration(metadata, new AnnotatedStageRegistrationConfiguration(context -> {
            Report report = (Report) context.getInterface(Report.class);
            // These assertions run inside the job, not on the test thread; if they fail, the
            // status check further down shows the job comment.
            assertTrue(report.isTableActive(table));
            assertFalse(report.isTableActive("RPT_NOT_MINE"));
            // Each call stores one row whose only non-null field is ADDRESS; see row().
            report.storeData(table, row("Main St"));
            report.storeData(table, row("High St"));
        }, null)), false);
        ReportTemplateSpecification template = new ReportTemplateSpecification();
        // The job's report is keyed by this file's name without folder or .jrxml, JobReport plus
        // the suffix.
        template.setTemplate("reports/JobReport" + RUN + ".jrxml");
        template.setTableNames(Collections.singletonList(table));
        ctx.getBean(ReportRuntimeManager.class).registerTemplate(template, ctx.getBean(LocalServerProvider.class).getLocalServer());

        DataflowVersionDefinition flow = new DataflowVersionDefinition();
        // A single stage with no channels and null settings.
        flow.getStages().add(new DataflowStageDefinition("reportWriter" + RUN, "store", null));
        JobRuntimeManagerImpl jobs = ctx.getBean(JobRuntimeManagerImpl.class);
        String id = jobs.submitJobDataflow(flow, null).getJobId();
        assertTrue(jobs.waitForJob(id, 100, 20000));

        JobStatus job = ctx.getBean(JobTransactionProvider.class).getJob(id);
        // The job comment is the failure message, so a failed job shows why.
        assertEquals("succeeded", job.getStatus(), job.getComment());
        assertEquals(Collections.singleton("JobReport" + RUN), job.getReports().keySet());
        String report = new String(job.getReports().get("JobReport" + RUN), StandardCharsets.UTF_8);
        // The whole rendered report is the failure message, so a missing address or missing text
        // is visible at once.
        assertTrue(report.contains("Main St") && report.contains("High St") && report.contains(" of job "), report);

        // Cleanup removes the job's report rows, so a report generated again for the same job no
        // longer lists Main St.
        ctx.getBean(ReportRuntimeManager.class).cleanupReportSchemas(Collections.singletonList(id));
        assertFalse(new String(ctx.getBean(ReportRuntimeManager.class).generateReport(new ReportGenerationProperties(
                "JobReport" + RUN, "", id)), StandardCharsets.UTF_8).contains("Main St"));
    }

    private static Database database(String table) {
        Table t = new Table();
        t.setName(table);
        for (String name : new String[] {"JOB_ID", "TABLESPACE_ID", "ADDRESS"}) {
            Column column = new Column();
            column.setName(name);
            column.setTypeCode(Types.VARCHAR);
            // Each of the three columns is a VARCHAR of size 64.
            column.setSize("64");
            t.addColumn(column);
        }
        Database db = new Database();
        db.addTable(t);
        return db;
    }

    private static DataMap row(String address) {
        // A minimal DataMap: get answers only ADDRESS and returns null for any other name, and put
        // discards what it is given.
        return new DataMap() {
            @Override
            public Object get(String name) {
                return "ADDRESS".equals(name) ? address : null;
            }

            @Override
            public void put(String name, Object value) {
            }
        };
    }
}
