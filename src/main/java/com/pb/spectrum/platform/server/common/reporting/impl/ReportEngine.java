package com.pb.spectrum.platform.server.common.reporting.impl;

import com.pb.spectrum.platform.server.common.reporting.ReportException;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;

/** Makes report templates and renders reports from them. */
public class ReportEngine {

    public ReportTemplate createTemplate(ReportTemplateSpecification specification) throws ReportException {
        throw new UnsupportedOperationException("Not yet: Reports: reporting tables created in the reporting database, templates per server, a job's report generated, per-job rows cleaned up");
    }

    public byte[] generateReport(ReportTemplate template, ReportGenerationProperties properties) throws ReportException {
        throw new UnsupportedOperationException("Not yet: Reports: reporting tables created in the reporting database, templates per server, a job's report generated, per-job rows cleaned up");
    }
}
