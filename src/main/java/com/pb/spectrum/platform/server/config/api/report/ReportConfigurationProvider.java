package com.pb.spectrum.platform.server.config.api.report;

/** Reporting settings that jobs read. */
public interface ReportConfigurationProvider {
    /** True when a job's reporting rows and reports carry its job number, false when they carry its job id. */
    boolean isJobNumberUsedAsReportJobId();
}
