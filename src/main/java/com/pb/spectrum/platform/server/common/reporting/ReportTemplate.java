package com.pb.spectrum.platform.server.common.reporting;

import java.util.Collection;

/** A report template made by the report engine from a specification. */
public interface ReportTemplate {

    String getName();

    /** The reporting tables the template reads. */
    Collection<String> getTableNames();
}
