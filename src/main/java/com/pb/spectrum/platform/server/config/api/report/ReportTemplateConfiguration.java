package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;
import java.util.List;

/** A report template as a server lists it: its template, type, tables and data sets. */
public class ReportTemplateConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String template;
    private String type;
    private boolean hasEmbeddedQuery;
    private List<String> tablenames;
    private List<DataSetConfiguration> dataSets;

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

    public List<DataSetConfiguration> getDataSets() {
        return dataSets;
    }
}
