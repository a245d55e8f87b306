/*
 * Mails the job's notifications when the job reaches an end state. The subject and text are built
 * from the job id, the lower-case state name and the comment. The status and the configured
 * addresses go to NotificationMailer with them. Other states, and jobs without notifications, send
 * nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.notification.NotificationMailer;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.List;

/** Mails, when the job ends, each notification whose condition the end meets. */
public class NotificationDataflowDecorator implements DataflowDecorator {
    private final String jobId;
    private final List<Notification> notifications;
    private final NotificationConfigurationProvider notificationConfigurationProvider;
    private final List<String> notificationAddresses;

    public NotificationDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider, List<Notification> notifications,
            NotificationConfigurationProvider notificationConfigurationProvider, List<String> notificationAddresses) {
        this.jobId = jobId;
        this.notifications = notifications;
        this.notificationConfigurationProvider = notificationConfigurationProvider;
        this.notificationAddresses = notificationAddresses;
    }

    @Override
    public void stateChanged(DataflowProcess process, JobProcessState state, String comment) {
        // Only states whose isDead is true go on. A null or empty notification list also stops
        // here, before any text is built.
        if (!state.isDead() || notifications == null || notifications.isEmpty()) {
            return;
        }
        String status = state.name().toLowerCase();
        // Example: job J1 ending FAILED with comment Aborted gives "Job J1 failed: Aborted".
        // SUCCEEDED with no comment gives "Job J1 succeeded.".
        String text = "Job " + jobId + " " + status + (comment != null ? ": " + comment : ".");
        // The subject is the text without the comment, for example "Job J1 failed".
        NotificationMailer.send(notificationConfigurationProvider, notifications, notificationAddresses, status,
                "Job " + jobId + " " + status, text);
    }
}
