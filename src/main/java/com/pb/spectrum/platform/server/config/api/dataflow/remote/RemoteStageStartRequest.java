/*
 * Carries what a remote server needs to start one stage, serialized as JSON. Jackson builds it
 * through the @JsonCreator constructor, which sets requestId, and fills the other fields directly.
 * Getters are hidden from detection, so the JSON property names follow the field names.
 */
package com.pb.spectrum.platform.server.config.api.dataflow.remote;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/** Asks a remote server to start one stage; sent as JSON, its fields read and written directly. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class RemoteStageStartRequest {

    private final String requestId;
    private String flowId;
    private String stageName;
    private String stageLabel;
    /**
     * The stage settings travel as one string rather than a structured value.
     */
    private String settings;
    /**
     * Fields without setters called stay null; nothing here supplies defaults.
     */
    private Map<String, String> options;
    private String username;
    private String runMode;
    private List<String> activeReportingTables;

    @JsonCreator
    public RemoteStageStartRequest(@JsonProperty("requestId") String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    public void setActiveReportingTables(List<String> activeReportingTables) {
        this.activeReportingTables = activeReportingTables;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public String getSettings() {
        return settings;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public String getUsername() {
        return username;
    }

    public String getRunMode() {
        return runMode;
    }

    public List<String> getActiveReportingTables() {
        return activeReportingTables;
    }

    /**
     * Leaves out settings, options and the reporting tables and prints only the identifying
     * fields, so log lines stay short.
     */
    @Override
    public String toString() {
        return "RemoteStageStartRequest[requestId=" + requestId + ", flowId=" + flowId + ", stageName=" + stageName
                + ", stageLabel=" + stageLabel + ", username=" + username + ", runMode=" + runMode + "]";
    }
}
