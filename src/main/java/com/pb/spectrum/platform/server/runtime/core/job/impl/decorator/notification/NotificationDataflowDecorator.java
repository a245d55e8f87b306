package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;

import java.util.List;

/** Mails, when the job ends, each notification whose condition the end meets. */
public class NotificationDataflowDecorator implements DataflowDecorator {
    private final String jobId;
    private final JobTransactionProvider jobTransactionProvider;
    private final List<Notification> notifications;
    private final NotificationConfigurationProvider notificationConfigurationProvider;
    private final List<String> notificationAddresses;

    public NotificationDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider, List<Notification> notifications,
            NotificationConfigurationProvider notificationConfigurationProvider, List<String> notificationAddresses) {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
        this.notifications = notifications;
        this.notificationConfigurationProvider = notificationConfigurationProvider;
        this.notificationAddresses = notificationAddresses;
    }
}
