package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.ArrayList;
import java.util.List;

/** One version of a process flow: its name and the notifications sent when it ends. */
public class ProcessFlowVersionDefinition {

    private String name;
    private List<DataflowVersionDefinition.Notification> notifications = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DataflowVersionDefinition.Notification> getNotifications() {
        return notifications;
    }
}
