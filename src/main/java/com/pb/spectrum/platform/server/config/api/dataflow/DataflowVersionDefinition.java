package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.ArrayList;
import java.util.List;

/** One version of a dataflow: its name, its stages and the notifications sent when it ends. */
public class DataflowVersionDefinition {

    private String name;
    private List<DataflowStageDefinition> stages = new ArrayList<>();
    private List<Notification> notifications = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DataflowStageDefinition> getStages() {
        return stages;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    /** A notification of the dataflow's end. */
    public static class Notification {
    }
}
