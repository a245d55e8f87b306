package com.pb.spectrum.platform.server.runtime.core.report;

import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.reporting.impl.ReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimePublisher;

import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

/**
 * Registry of report templates and reporting data schemas. Each entry is tracked per server, so a
 * server's entries can be dropped when that server goes away.
 */
public interface ReportRuntimeManager extends ReportRuntimeProvider, ReportRuntimePublisher {
    ReportTemplate getReportTemplate(String reportName);

    Collection<ReportTemplate> listReportTemplates();

    void registerTemplate(ReportTemplateSpecification templateSpec, ServerDefinition server) throws ReportRuntimeException;

    void unregisterTemplate(ReportTemplateSpecification templateSpec, ServerDefinition server) throws ReportRuntimeException;

    /**
     * Removes every template registered for the server, whatever specification it came from.
     */
    void unregisterAllTemplates(ServerDefinition server);

    byte[] generateReport(ReportGenerationProperties reportProps) throws ReportRuntimeException;

    DataSource getReportingDatasource();

    /**
     * Register a Data Schema for a given server.  The server is registered as a user
     * of this schema so we can identify unused schemas on server unregister.
     * @param server The server using the schema
     * @param name The name of the schema
     * @param schema The data schema to register
     * @throws ReportRuntimeException
     */
    void registerDataSchema(ServerDefinition server, String name, DataSchema schema) throws ReportRuntimeException;

    /**
     * Removes the server as a user of the schema. The schema registration is dropped only when no
     * server uses it any more.
     */
    void unregisterDataSchema(ServerDefinition server, String name);

    /**
     * Deletes the rows of the given job IDs from the reporting tables of all registered schemas.
     */
    void cleanupReportSchemas(List<String> jobIds) throws ReportRuntimeException;
}
