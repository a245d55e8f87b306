package com.pb.spectrum.platform.server.config.api.dataflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** One stage of a dataflow: the registered stage it runs, its label and its settings XML. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowStageDefinition {

    private String stageName;
    private String label;
    private String dataflowLabel;
    private String settings;
    private String serverId;
    private boolean distributed;
    private DataflowVersionDefinition childDataflowVersionDefinition;

    DataflowStageDefinition() {
    }

    public DataflowStageDefinition(String stageName, String label, String settings) {
        this.stageName = stageName;
        this.label = label;
        this.settings = settings;
    }

    /** A copy of another stage definition; the child dataflow is shared, not copied. */
    public DataflowStageDefinition(DataflowStageDefinition other) {
        this.stageName = other.stageName;
        this.label = other.label;
        this.dataflowLabel = other.dataflowLabel;
        this.settings = other.settings;
        this.serverId = other.serverId;
        this.distributed = other.distributed;
        this.childDataflowVersionDefinition = other.childDataflowVersionDefinition;
    }

    public String getStageName() {
        return stageName;
    }

    public String getLabel() {
        return label;
    }

    /** The label of the dataflow that holds this stage. */
    public String getDataflowLabel() {
        return dataflowLabel;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }

    /** The subflow this stage stands for, or null. */
    public DataflowVersionDefinition getChildDataflowVersionDefinition() {
        return childDataflowVersionDefinition;
    }
}
