package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Notification;

import java.util.List;

/** Mails a process flow's notifications when it ends. */
public interface ProcessFlowNotificationDispatcher {
    void register(String processId, List<Notification> notifications);

    void unregister(String processId);
}
