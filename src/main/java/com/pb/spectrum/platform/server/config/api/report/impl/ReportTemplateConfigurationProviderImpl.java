/*
 * Reads report templates from the reporttemplates folder on every call, with no cache. When the
 * folder is missing or unreadable the list is empty. A file that fails to unmarshal ends the whole
 * listing with the exception JAXB throws.
 */
package com.pb.spectrum.platform.server.config.api.report.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfigurationProvider;

import javax.xml.bind.JAXB;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The imported report templates: one XML file each in {@code app/conf/reporttemplates}. */
public class ReportTemplateConfigurationProviderImpl implements ReportTemplateConfigurationProvider {

    private final File directory = new File(CommonSystemUtils.CONF_DIR, "reporttemplates");

    @Override
    public Collection<ReportTemplateDefinition> listImportedReportTemplates() {
        // Copied into a new list because a Collection of ReportTemplateConfiguration is not a
        // Collection of ReportTemplateDefinition in Java's generics.
        return new ArrayList<>(listReportTemplates());
    }

    @Override
    public Collection<ReportTemplateConfiguration> listReportTemplates() {
        List<ReportTemplateConfiguration> templates = new ArrayList<>();
        // Only names ending in .xml are read, in whatever order listFiles returns them.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            for (File file : files) {
                templates.add(JAXB.unmarshal(file, ReportTemplateConfiguration.class));
            }
        }
        return templates;
    }
}
