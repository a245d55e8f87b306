/*
 * Maps to and from XML under the root element remoteSettings through JAXB, using the default
 * binding of its public getter and setter pairs. Any property is null when its element is absent.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller;

import javax.xml.bind.annotation.XmlRootElement;

/** The settings of the remoteStage stage: which stage runs on which server, with its own settings. */
@XmlRootElement(name = "remoteSettings")
public class RemoteSettings {
    private String serverId;
    private String stageName;
    private String stageLabel;
    private String stageSettings;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    /**
     * The inner stage's settings are held as one string rather than parsed here.
     */
    public String getStageSettings() {
        return stageSettings;
    }

    public void setStageSettings(String stageSettings) {
        this.stageSettings = stageSettings;
    }
}
