package com.pb.spectrum.platform.server.common.reporting.impl;

/** What a report is generated from: the template name and the report's label. */
public class ReportGenerationProperties {

    private final String reportTemplateName;
    private final String reportLabel;

    public ReportGenerationProperties(String reportTemplateName, String reportLabel) {
        this.reportTemplateName = reportTemplateName;
        this.reportLabel = reportLabel;
    }

    public String getReportTemplateName() {
        return reportTemplateName;
    }

    public String getReportLabel() {
        return reportLabel;
    }
}
