package com.pb.spectrum.platform.server.transaction.api.job.impl;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of this server, kept in memory and numbered 1, 2, ... */
public class JobTransactionProviderImpl implements JobTransactionProvider {
    private static final List<String> UNFINISHED = Arrays.asList("ready", "running", "paused", "reporting");

    private final Map<String, JobStatusImpl> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger lastNumber = new AtomicInteger();

    @Override
    public int createJob(String jobId, String jobName, String agentRuntimeId, String jobDefinitionXml) {
        jobs.put(jobId, new JobStatusImpl(agentRuntimeId));
        return lastNumber.incrementAndGet();
    }

    @Override
    public JobStatus getJob(String jobId) throws JobTransactionException {
        return find(jobId);
    }

    @Override
    public void updateJobStatus(String jobId, String status, String comment) throws JobTransactionException {
        JobStatusImpl job = find(jobId);
        job.status = status;
        job.comment = comment;
    }

    @Override
    public void addResourceBundleStream(String jobId, String bundleType, String bundleName, String streamName, byte[] data)
            throws JobTransactionException {
        find(jobId).bundleStreams.put(bundleType + "/" + bundleName + "/" + streamName, data);
    }

    @Override
    public void addProcessFlow(String jobId, String processFlowId) throws JobTransactionException {
        find(jobId).processFlowId = processFlowId;
    }

    @Override
    public void addReport(String jobId, String reportName, byte[] report) throws JobTransactionException {
        find(jobId).reports.put(reportName, report);
    }

    @Override
    public synchronized List<String> cleanupJobs(AgentRuntimeIdentifier agentRuntimeIdentifier) {
        List<String> ids = new ArrayList<>();
        jobs.forEach((id, job) -> {
            if (job.agentRuntimeId.equals(agentRuntimeIdentifier.toString()) && UNFINISHED.contains(job.status)) {
                job.status = "failed";
                ids.add(id);
            }
        });
        return ids;
    }

    private JobStatusImpl find(String jobId) throws JobTransactionException {
        JobStatusImpl job = jobs.get(jobId);
        if (job == null) {
            throw new JobTransactionException("Job [" + jobId + "] does not exist");
        }
        return job;
    }

    private static class JobStatusImpl implements JobStatus {
        private final String agentRuntimeId;
        private volatile String status = "ready";
        private volatile String comment;
        private volatile String processFlowId;
        private final Map<String, byte[]> bundleStreams = new ConcurrentHashMap<>();
        private final Map<String, byte[]> reports = new ConcurrentHashMap<>();

        JobStatusImpl(String agentRuntimeId) {
            this.agentRuntimeId = agentRuntimeId;
        }

        @Override
        public String getStatus() {
            return status;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public String getProcessFlowId() {
            return processFlowId;
        }

        @Override
        public Map<String, byte[]> getReports() {
            return reports;
        }
    }
}
