package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/** A report template as a server lists it: its template, type, tables and data sets. */
@XmlRootElement(name = "reportTemplate")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportTemplateConfiguration implements Serializable, ReportTemplateDefinition {

    private static final long serialVersionUID = 1L;

    private String template;
    private String type;
    private boolean hasEmbeddedQuery;
    private List<String> tablenames;
    private List<DataSetConfiguration> dataSets;

    /** A template is known by its name. */
    @Override
    public String getId() {
        return template;
    }

    public String getTemplate() {
        return template;
    }

    public String getType() {
        return type;
    }

    public boolean isHasEmbeddedQuery() {
        return hasEmbeddedQuery;
    }

    public List<String> getTablenames() {
        return tablenames;
    }

    /** A template without data sets has none. */
    public List<DataSetConfiguration> getDataSets() {
        return dataSets == null ? Collections.emptyList() : dataSets;
    }
}
