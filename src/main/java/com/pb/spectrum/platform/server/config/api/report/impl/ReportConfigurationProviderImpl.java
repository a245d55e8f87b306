package com.pb.spectrum.platform.server.config.api.report.impl;

import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;

/** Reporting settings from system properties: {@code spectrum.job.reporting.useNumberForId} (FALSE: the job id). */
public class ReportConfigurationProviderImpl implements ReportConfigurationProvider {

    @Override
    public boolean isJobNumberUsedAsReportJobId() {
        return !"FALSE".equalsIgnoreCase(System.getProperty("spectrum.job.reporting.useNumberForId"));
    }
}
