/*
 * Remembers a process's notifications at register and mails them at unregister, using the state
 * the status manager holds for that process as the end status. The map is concurrent, and because
 * unregister removes the entry, at most one of two calls for the same process finds the list and
 * mails.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.notification.NotificationMailer;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


/** Keeps each running process's notifications from its submit to its end, and then mails them. */
public class ProcessFlowNotificationDispatcherImpl implements ProcessFlowNotificationDispatcher {
    private final Map<String, List<Notification>> notifications = new ConcurrentHashMap<>();
    private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager;
    private NotificationConfigurationProvider notificationConfigurationProvider;

    public void setNotificationConfigurationProvider(NotificationConfigurationProvider notificationConfigurationProvider) {
        this.notificationConfigurationProvider = notificationConfigurationProvider;
    }

    public void setProcessFlowStatusRuntimeManager(ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager) {
        this.processFlowStatusRuntimeManager = processFlowStatusRuntimeManager;
    }

    @Override
    public void register(String processId, List<Notification> processNotifications) {
        // The list is copied, and a second register for the same id replaces the first.
        notifications.put(processId, new ArrayList<>(processNotifications));
    }

    /** Called when the process has ended: its notifications are mailed and forgotten. */
    @Override
    public void unregister(String processId) {
        List<Notification> ended = notifications.remove(processId);
        // A process that was never registered, or has no notifications, sends nothing.
        if (ended != null && !ended.isEmpty()) {
            mail(processId, processFlowStatusRuntimeManager.getState(processId), ended);
        }
    }

    private void mail(String processId, String state, List<Notification> ended) {
        // String.valueOf turns a missing state into "null"; e.g. state Succeeded gives status
        // succeeded and subject "Process flow 42 succeeded", and only notifications whose
        // conditions allow succeeded, or have none, are mailed.
        String status = String.valueOf(state).toLowerCase();
        NotificationMailer.send(notificationConfigurationProvider, ended, null, status,
                "Process flow " + processId + " " + status, "Process flow " + processId + " " + status + ".");
    }
}
