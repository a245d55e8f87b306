package com.pb.spectrum.platform.server.config.api.report;

/** Reporting settings that jobs read. */
public interface ReportConfigurationProvider {
}
