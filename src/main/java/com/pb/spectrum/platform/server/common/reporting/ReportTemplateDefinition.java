package com.pb.spectrum.platform.server.common.reporting;

/** A report template imported into this server's configuration. */
public interface ReportTemplateDefinition {

    String getId();
}
