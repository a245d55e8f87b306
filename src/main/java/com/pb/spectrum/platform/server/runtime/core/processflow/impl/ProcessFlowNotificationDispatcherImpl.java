package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Notification;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps each running process's notifications from its submit to its end, and then mails them. */
public class ProcessFlowNotificationDispatcherImpl implements ProcessFlowNotificationDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowNotificationDispatcherImpl.class);

    private final Map<String, List<Notification>> notifications = new ConcurrentHashMap<>();
    private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager;

    public void setProcessFlowStatusRuntimeManager(ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager) {
        this.processFlowStatusRuntimeManager = processFlowStatusRuntimeManager;
    }

    @Override
    public void register(String processId, List<Notification> processNotifications) {
        notifications.put(processId, new ArrayList<>(processNotifications));
    }

    /** Called when the process has ended: its notifications are mailed and forgotten. */
    @Override
    public void unregister(String processId) {
        List<Notification> ended = notifications.remove(processId);
        if (ended != null && !ended.isEmpty()) {
            mail(processId, processFlowStatusRuntimeManager.getState(processId), ended);
        }
    }

    /**
     * The one place a process flow's notifications are mailed.
     * TODO(lead): point this at the job notifications' mail sender (issue 7) when merging.
     */
    private void mail(String processId, String state, List<Notification> ended) {
        logger.info("Process flow {} ended {}: {} notification(s) to mail", processId, state, ended.size());
    }
}
