/*
 * A mutable description that the specification factory fills and ReportEngine.createTemplate reads
 * for its template file and table names. Data sets, type and the embedded-query flag take part
 * only in equality.
 */
package com.pb.spectrum.platform.server.common.reporting;

import java.util.Collection;
import java.util.Objects;

/**
 * What a report template is made from. Equal by content (not by class loader), so that a template
 * registered from one specification can be unregistered with an equal one.
 */
public class ReportTemplateSpecification {

    /**
     * Stored by reference; equality follows the collection's own equals, so order counts for
     * lists.
     */
    private Collection<DataSetSpecification> dataSets;
    private boolean hasEmbeddedQuery;
    private Collection<String> tableNames;
    /**
     * The template file's path; ReportEngine rejects null or blank and names the template after
     * the last path segment.
     */
    private String template;
    private String type;
    private ClassLoader templateClassLoader;

    public void setDataSets(Collection<DataSetSpecification> dataSets) {
        this.dataSets = dataSets;
    }

    public void setHasEmbeddedQuery(boolean hasEmbeddedQuery) {
        this.hasEmbeddedQuery = hasEmbeddedQuery;
    }

    public void setTableNames(Collection<String> tableNames) {
        this.tableNames = tableNames;
    }

    public Collection<String> getTableNames() {
        return tableNames;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTemplateClassLoader(ClassLoader templateClassLoader) {
        this.templateClassLoader = templateClassLoader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReportTemplateSpecification)) {
            return false;
        }
        ReportTemplateSpecification other = (ReportTemplateSpecification) o;
        return hasEmbeddedQuery == other.hasEmbeddedQuery && Objects.equals(dataSets, other.dataSets)
                && Objects.equals(tableNames, other.tableNames) && Objects.equals(template, other.template)
                && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal specs hash alike.
        return Objects.hash(dataSets, hasEmbeddedQuery, tableNames, template, type);
    }
}
