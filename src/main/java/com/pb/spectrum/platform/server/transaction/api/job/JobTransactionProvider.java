package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import java.util.List;

public interface JobTransactionProvider {
    /** Stores a new job and returns its number. */
    int createJob(String jobId, String jobName, String agentRuntimeId, String jobDefinitionXml) throws JobTransactionException;

    JobStatus getJob(String jobId) throws JobTransactionException;

    /** Records the job's new status, with a comment or null. */
    void updateJobStatus(String jobId, String status, String comment) throws JobTransactionException;

    /** Keeps a stream that a stage of the job wrote to a resource bundle. */
    void addResourceBundleStream(String jobId, String bundleType, String bundleName, String streamName, byte[] data)
            throws JobTransactionException;

    void addProcessFlow(String jobId, String processFlowId) throws JobTransactionException;

    /** Keeps a report of the job under its name. */
    void addReport(String jobId, String reportName, byte[] report) throws JobTransactionException;

    /** Ends the unfinished jobs of the given agent and returns their ids. */
    List<String> cleanupJobs(AgentRuntimeIdentifier agentRuntimeIdentifier) throws JobTransactionException;
}
