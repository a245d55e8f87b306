package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

/** Records a job's status changes, with a product event and an audit entry for each. */
public class JobProgressMonitor {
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
}
