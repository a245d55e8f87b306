/*
 * Hands each stage that asks for Report a StageReport bound to that stage. The StageReport checks
 * table names against the stage's schema and inserts one row per storeData call into the reporting
 * data source. The report runtime manager arrives through setReportRuntimeManager, which
 * JobProcessBuilderImpl.addDecorator calls. It must be set before the first row is stored.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Report;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

/**
 * Gives a job's stages the Report interface that stores their reporting rows: a row goes to a table of the stage's
 * schema with the job id as JOB_ID (the id that the job cleanup deletes by) and the stage id as TABLESPACE_ID.
 */
public class ReportEventDataflowDecorator implements DataflowDecorator {
    private final String jobId;
    /**
     * Not final: it is set after construction and read for every stored row.
     */
    private ReportRuntimeManager reportRuntimeManager;

    public ReportEventDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider, String jobNumber) {
        this.jobId = jobId;
    }

    public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
        this.reportRuntimeManager = reportRuntimeManager;
    }

    @Override
    public Object getInterface(Class<?> type, ServerStageContext stage) {
        // A new StageReport is made for each request and holds the asking stage, so its
        // TABLESPACE_ID matches that stage.
        return type == Report.class ? new StageReport(stage) : null;
    }

    private class StageReport implements Report {
        private final ServerStageContext stage;

        StageReport(ServerStageContext stage) {
            this.stage = stage;
        }

        /** A table of the stage's schema. */
        @Override
        public boolean isTableActive(String tableName) {
            // A stage whose metadata has no schema has no active tables.
            return findTable(tableName) != null;
        }

        /** A row for a table that is not active is dropped. */
        @Override
        public void storeData(String tableName, DataMap row) {
            Table table = findTable(tableName);
            if (table == null) {
                return;
            }
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            // Every column of the table is written. JOB_ID and TABLESPACE_ID are filled here,
            // whatever the row holds for them, and the other columns come from the row by column
            // name.
            for (Column column : table.getColumns()) {
                // Identifiers are double-quoted with inner quotes doubled, so a column my"col
                // becomes "my""col". Values go in as bind parameters.
                names.add('"' + column.getName().replace("\"", "\"\"") + '"');
                values.add("JOB_ID".equals(column.getName()) ? jobId
                        : "TABLESPACE_ID".equals(column.getName()) ? stage.getStageId() : row.get(column.getName()));
            }
            // Example: table T with columns JOB_ID, TABLESPACE_ID and NAME gives INSERT INTO "T"
            // ("JOB_ID", "TABLESPACE_ID", "NAME") VALUES (?, ?, ?).
            String sql = "INSERT INTO \"" + table.getName().replace("\"", "\"\"") + "\" (" + String.join(", ", names)
                    + ") VALUES (" + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
            // Each row opens and closes its own connection and statement.
            try (Connection connection = reportRuntimeManager.getReportingDatasource().getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.size(); i++) {
                    statement.setObject(i + 1, values.get(i));
                }
                statement.executeUpdate();
                // Commits only when the connection has auto-commit off; with auto-commit on, the
                // insert is already committed.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (SQLException e) {
                // SQL failures reach the stage unchecked, with the table and the job named in the
                // message.
                throw new IllegalStateException("Unable to store a row of report table [" + tableName + "] for job [" + jobId + "]", e);
            }
        }

        private Table findTable(String tableName) {
            DataSchema schema = stage.getDescriptor().getMetadata().getSchema();
            return schema == null ? null : schema.getDatabase().findTable(tableName);
        }
    }
}
