package com.g1.dcg.stage.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A stage's ports and their schemas, read from the stage's interface XML. */
@XmlRootElement(name = "stageInterface")
@XmlAccessorType(XmlAccessType.FIELD)
public class StageInterface {
    private String name;

    @XmlElement(name = "inputPort")
    private List<Port> inputPorts = new ArrayList<>();

    @XmlElement(name = "outputPort")
    private List<Port> outputPorts = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public List<Port> getInputPorts() {
        return inputPorts;
    }

    public List<Port> getOutputPorts() {
        return outputPorts;
    }

    public boolean checkEquivalent(StageInterface other) {
        throw new UnsupportedOperationException("Not yet: Stages, stage settings, complex types, converters and expiration work through the started server");
    }
}
