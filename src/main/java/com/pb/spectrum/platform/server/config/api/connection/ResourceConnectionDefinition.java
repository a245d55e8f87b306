/*
 * Holds one named resource connection for JAXB. The name is an XML attribute, the type is a type
 * element, and each option is an option element with name and value attributes. The private
 * no-argument constructors are for JAXB, which reads and writes the fields directly.
 */
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A named resource connection of one type, with its option values; stored as XML under app/conf. */
@XmlRootElement(name = "resourceConnection")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionDefinition {

    @XmlAttribute
    private String name;
    @XmlElement(name = "type")
    private ResourceConnectionType resourceConnectionType;
    /**
     * Starts empty rather than null. getOptions returns this live list, so options added through
     * it are the ones that get marshalled.
     */
    @XmlElement(name = "option")
    private List<OptionValue> options = new ArrayList<>();

    private ResourceConnectionDefinition() {
    }

    public ResourceConnectionDefinition(String name, ResourceConnectionType resourceConnectionType) {
        this.name = name;
        this.resourceConnectionType = resourceConnectionType;
    }

    public String getName() {
        return name;
    }

    public ResourceConnectionType getResourceConnectionType() {
        return resourceConnectionType;
    }

    public List<OptionValue> getOptions() {
        return options;
    }

    /** One option of a definition. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OptionValue {

        @XmlAttribute
        private String name;
        /**
         * Always text: the provider stores String.valueOf of each option, so a null value is
         * written as "null".
         */
        @XmlAttribute
        private String value;

        private OptionValue() {
        }

        public OptionValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
