/*
 * Binds a stage's ports from stageInterface XML through JAXB, using inputPort and outputPort
 * elements, and compares two such descriptions. checkEquivalent pairs ports by position and
 * compares each pair's sets of field names; the interface names and the field types play no part.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A stage's ports and their schemas, read from the stage's interface XML. */
@XmlRootElement(name = "stageInterface")
@XmlAccessorType(XmlAccessType.FIELD)
public class StageInterface implements Serializable {
    private String name;

    @XmlElement(name = "inputPort")
    private List<Port> inputPorts = new ArrayList<>();

    @XmlElement(name = "outputPort")
    private List<Port> outputPorts = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so changes a caller makes alter this interface.
     */
    public List<Port> getInputPorts() {
        return inputPorts;
    }

    public List<Port> getOutputPorts() {
        return outputPorts;
    }

    /** True when both have as many input and output ports, each with the same field names. */
    public boolean checkEquivalent(StageInterface other) {
        return other != null && portsMatch(inputPorts, other.inputPorts) && portsMatch(outputPorts, other.outputPorts);
    }

    private static boolean portsMatch(List<Port> ports, List<Port> others) {
        // Port order and count matter: one input port against two fails here.
        if (ports.size() != others.size()) {
            return false;
        }
        for (int i = 0; i < ports.size(); i++) {
            // Set equality ignores field order and repeats: fields b, a match a, b, and a, a
            // matches a.
            if (!fieldNames(ports.get(i)).equals(fieldNames(others.get(i)))) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> fieldNames(Port port) {
        // A port with no schema counts as having no fields, so it matches an empty schema.
        return port.getSchema() != null ? port.getSchema().getFieldNames() : Collections.emptySet();
    }
}
