package com.pb.spectrum.platform.server.common.reporting;

/** A report template made by the report engine from a specification. */
public interface ReportTemplate {

    String getName();
}
