/*
 * Builds a report template specification from an imported template definition.
 */
package com.pb.spectrum.platform.server.common.reporting;

public interface ReportTemplateSpecificationFactory {

    ReportTemplateSpecification create(ReportTemplateDefinition definition) throws ReportException;
}
