/*
 * Turns each state change of one job into three effects, in this order. The status is stored
 * through the job transaction provider. A JobStatusEvent goes to the product event manager. An
 * INFO audit entry tagged Runtime is logged under Platform.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStatusEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Records a job's status changes, with a product event and an audit entry for each. */
public class JobProgressMonitor {
    private static final Logger logger = LoggerFactory.getLogger(JobProgressMonitor.class);

    private final String jobId;
    private final JobTransactionProvider jobTransactionProvider;
    private final ProductEventManager productEventManager;
    private final AuditLogger auditLogger;

    public JobProgressMonitor(String jobId, JobTransactionProvider jobTransactionProvider, ProductEventManager productEventManager,
            AuditLogger auditLogger) {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
        this.productEventManager = productEventManager;
        this.auditLogger = auditLogger;
    }

    /** The job's status becomes the state's lower-case name; comment: a cancel's comment or a failure's message. */
    public void stateChanged(JobProcessState state, String comment) {
        // Locale.ROOT keeps the status independent of the default locale. Under a Turkish default,
        // FAILED would lower-case with a dotless i. Example: CANCELLED gives "cancelled".
        String status = state.name().toLowerCase(Locale.ROOT);
        try {
            jobTransactionProvider.updateJobStatus(jobId, status, comment);
        } catch (JobTransactionException e) {
            logger.error("Cannot record status {} of job {}", status, jobId, e);
        }
        productEventManager.fireEvent(new JobStatusEvent(jobId, status));
        // The entry is built from the job id, the text "Job" and the status, for example J1, Job,
        // succeeded.
        LogEvent logEvent = new LogEvent(jobId, "Job", status);
        logEvent.tag("Runtime");
        auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);
    }
}
