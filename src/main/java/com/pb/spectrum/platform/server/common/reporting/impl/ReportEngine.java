/*
 * createTemplate turns a specification into a template named after its file and holding a copy of
 * its table list. generateReport then reads, for each table in order, the rows whose JOB_ID equals
 * the job id. Output is a heading line with label, template and job. Each table then gets a Table
 * line, a header of column names and one line per row, with values joined by " | ", all returned
 * as UTF-8 bytes.
 */
package com.pb.spectrum.platform.server.common.reporting.impl;

import com.pb.spectrum.platform.server.common.reporting.ReportException;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

/**
 * Stand-in for the report renderer: a template is the list of its tables, and a report is a text
 * rendering of the rows of those tables that belong to the report's job.
 */
public class ReportEngine {

    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The template is named by its template file, without folder and extension. */
    public ReportTemplate createTemplate(ReportTemplateSpecification specification) throws ReportException {
        String file = specification.getTemplate();
        if (file == null || file.trim().isEmpty()) {
            throw new ReportException("A report template needs a template");
        }
        // Cuts after the last / or \: reports/sales.jrxml gives max(7, -1) + 1 = 8, hence
        // sales.jrxml; with no separator, max(-1, -1) + 1 = 0 keeps the whole string.
        String name = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
        // Drops only the last extension, so a.b.jrxml becomes a.b; a name whose only dot is its
        // first character stays whole.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        Collection<String> tables = specification.getTableNames();
        // Copied so that later edits to the spec's collection do not alter the template; no tables
        // means a report holding only the heading line.
        return new TextReportTemplate(name, tables == null ? new ArrayList<>() : new ArrayList<>(tables));
    }

    public byte[] generateReport(ReportTemplate template, ReportGenerationProperties properties) throws ReportException {
        StringBuilder text = new StringBuilder();
        text.append("Report ").append(properties.getReportLabel()).append(" (template ").append(template.getName())
                .append(", job ").append(properties.getReportJobId()).append(")\n");
        // One connection serves all tables and is closed when the loop ends or fails.
        try (Connection connection = dataSource.getConnection()) {
            // Works only for templates made by this class's createTemplate; any other
            // ReportTemplate throws ClassCastException.
            for (String table : ((TextReportTemplate) template).tables) {
                text.append("\nTable ").append(table).append('\n');
                // The table name is quoted and the job id bound, so each table needs a column
                // named exactly JOB_ID.
                String sql = "SELECT * FROM " + quote(table) + " WHERE \"JOB_ID\" = ?";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, properties.getReportJobId());
                    try (ResultSet rows = statement.executeQuery()) {
                        ResultSetMetaData meta = rows.getMetaData();
                        List<String> header = new ArrayList<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            header.add(meta.getColumnName(i));
                        }
                        text.append(String.join(" | ", header)).append('\n');
                        while (rows.next()) {
                            List<String> values = new ArrayList<>();
                            for (int i = 1; i <= meta.getColumnCount(); i++) {
                                // SQL NULL is written as the text null.
                                values.add(String.valueOf(rows.getObject(i)));
                            }
                            text.append(String.join(" | ", values)).append('\n');
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // A failure on any table abandons the whole report; only the SQL message is carried.
            throw new ReportException("Unable to generate report [" + properties.getReportLabel() + "]: " + e.getMessage());
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String identifier) {
        // Doubles embedded quotes: my"tab becomes "my""tab".
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static final class TextReportTemplate implements ReportTemplate {
        private final String name;
        private final List<String> tables;

        TextReportTemplate(String name, List<String> tables) {
            this.name = name;
            this.tables = tables;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Collection<String> getTableNames() {
            return tables;
        }
    }
}
