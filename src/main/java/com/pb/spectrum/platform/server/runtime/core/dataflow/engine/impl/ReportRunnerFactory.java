/*
 * Makes dataflow decorators that generate reports once a job's process enters the reporting state.
 * The decorator's stateChanged is the only entry point. It goes through every template from the
 * report runtime manager, checks the reporting database for rows of the job, and generates and
 * stores a report for each template that has them. Both collaborators are set through setters and
 * must be in place before any decorator reaches reporting.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.cdq.sql.DBUtil;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.impl.ReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a job's reports when the job reaches reporting: each registered template one of whose tables holds rows
 * of the job's report job id; the reports are kept with the job under their template's name.
 */
public class ReportRunnerFactory {
    private static final Logger logger = LoggerFactory.getLogger(ReportRunnerFactory.class);

    private ReportRuntimeManager reportRuntimeManager;
    private JobTransactionProvider jobTransactionProvider;

    public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
        this.reportRuntimeManager = reportRuntimeManager;
    }

    public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
        this.jobTransactionProvider = jobTransactionProvider;
    }

    /**
     * jobId keys both the database lookup and the stored report; reportJobId appears only in the
     * report's title. Other states are ignored.
     */
    public DataflowDecorator createReportRunner(String jobId, String reportJobId) {
        return new DataflowDecorator() {
            @Override
            public void stateChanged(DataflowProcess process, JobProcessState state, String comment) {
                // Every entry into REPORTING runs all templates again, so a second notification of
                // this state generates and stores the reports again.
                if (state == JobProcessState.REPORTING) {
                    runReports(jobId, reportJobId);
                }
            }
        };
    }

    private void runReports(String jobId, String reportJobId) {
        for (ReportTemplate template : reportRuntimeManager.listReportTemplates()) {
            // Each template has its own try, so a query or generation that fails is logged and the
            // loop moves on to the next template.
            try {
                if (hasRows(template, jobId)) {
                    byte[] report = reportRuntimeManager.generateReport(
                            new ReportGenerationProperties(template.getName(), template.getName() + " of job " + reportJobId, jobId));
                    jobTransactionProvider.addReport(jobId, template.getName(), report);
                }
            } catch (Exception e) {
                logger.error("Unable to generate report {} of job {}", template.getName(), jobId, e);
            }
        }
    }

    private boolean hasRows(ReportTemplate template, String jobId) throws SQLException {
        // One connection serves all of a template's tables. It is closed on every return,
        // including the early return on the first match.
        try (Connection connection = reportRuntimeManager.getReportingDatasource().getConnection()) {
            for (String table : template.getTableNames()) {
                // Tables that do not exist yet are skipped instead of failing the query.
                if (!DBUtil.tableExists(table, connection)) {
                    continue;
                }
                // The table name is quoted as an identifier with each inner double quote doubled,
                // so a"b becomes "a""b". The job id is bound as a parameter.
                String sql = "SELECT 1 FROM \"" + table.replace("\"", "\"\"") + "\" WHERE \"JOB_ID\" = ?";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, jobId);
                    try (ResultSet rows = statement.executeQuery()) {
                        if (rows.next()) {
                            return true;
                        }
                    }
                }
            }
        }
        // A template with no tables, or with none holding a row for this JOB_ID, gets no report.
        return false;
    }
}
