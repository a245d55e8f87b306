/*
 * Copies an imported template configuration field by field into a fresh specification, turning
 * each data set configuration into a DataSetSpecification in iteration order.
 */
package com.pb.spectrum.platform.server.common.reporting.impl;

import com.pb.spectrum.platform.server.common.reporting.DataSetSpecification;
import com.pb.spectrum.platform.server.common.reporting.ReportException;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecificationFactory;
import com.pb.spectrum.platform.server.config.api.report.DataSetConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Makes specifications of the imported templates ({@link ReportTemplateConfiguration}s). */
public class ReportTemplateSpecificationFactoryImpl implements ReportTemplateSpecificationFactory {

    @Override
    public ReportTemplateSpecification create(ReportTemplateDefinition definition) throws ReportException {
        // Any other definition type fails, with its id in the message.
        if (!(definition instanceof ReportTemplateConfiguration)) {
            throw new ReportException("Unsupported report template definition [" + definition.getId() + "]");
        }
        ReportTemplateConfiguration configuration = (ReportTemplateConfiguration) definition;
        List<DataSetSpecification> dataSets = new ArrayList<>();
        for (DataSetConfiguration dataSet : configuration.getDataSets()) {
            DataSetSpecification spec = new DataSetSpecification();
            spec.setName(dataSet.getName());
            // The field collection is shared with the configuration, not copied.
            spec.setFields(dataSet.getFields());
            spec.setRequired(dataSet.isRequired());
            dataSets.add(spec);
        }
        ReportTemplateSpecification spec = new ReportTemplateSpecification();
        spec.setDataSets(dataSets);
        spec.setHasEmbeddedQuery(configuration.isHasEmbeddedQuery());
        Collection<String> tableNames = configuration.getTablenames();
        // Null table names become an empty list, so ReportEngine builds a template with no tables
        // and the report holds only its heading.
        spec.setTableNames(tableNames == null ? new ArrayList<>() : tableNames);
        spec.setTemplate(configuration.getTemplate());
        spec.setType(configuration.getType());
        // The factory's own class loader, not the definition's; equality ignores it, so it never
        // decides whether two specifications match.
        spec.setTemplateClassLoader(getClass().getClassLoader());
        return spec;
    }
}
