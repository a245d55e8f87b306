package com.pb.spectrum.platform.server.config.api.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import java.io.Serializable;
import java.util.List;

/** One data set of a report template: its name, fields and whether it is required. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<String> fields;
    private boolean required;

    public String getName() {
        return name;
    }

    public List<String> getFields() {
        return fields;
    }

    public boolean isRequired() {
        return required;
    }
}
