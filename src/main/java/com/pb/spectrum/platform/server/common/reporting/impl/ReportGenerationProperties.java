package com.pb.spectrum.platform.server.common.reporting.impl;

/** What a report is generated from: the template name, the report's label and the report job id of its rows. */
public class ReportGenerationProperties {

    private final String reportTemplateName;
    private final String reportLabel;
    private final String reportJobId;

    public ReportGenerationProperties(String reportTemplateName, String reportLabel, String reportJobId) {
        this.reportTemplateName = reportTemplateName;
        this.reportLabel = reportLabel;
        this.reportJobId = reportJobId;
    }

    public String getReportTemplateName() {
        return reportTemplateName;
    }

    public String getReportLabel() {
        return reportLabel;
    }

    public String getReportJobId() {
        return reportJobId;
    }
}
