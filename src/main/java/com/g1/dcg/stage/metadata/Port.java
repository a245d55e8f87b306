/*
 * Port metadata holding only a schema, which JAXB binds through the field itself.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Port implements Serializable {
    /**
     * May be null; StageInterface treats that as a port with no fields.
     */
    private Schema schema;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
