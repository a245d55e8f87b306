package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;

import java.util.Collection;

/** The report templates of a server; remote servers are asked through it too. */
public interface ReportTemplateConfigurationProvider {

    Collection<ReportTemplateDefinition> listImportedReportTemplates() throws ReportConfigurationException;

    Collection<ReportTemplateConfiguration> listReportTemplates();
}
