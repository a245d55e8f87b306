/*
 * Keeps jobs in a ConcurrentHashMap keyed by job id, and writes each job's number, name, agent,
 * status, comment and process flow to a RecordFolder on every change so that start can rebuild the
 * map. setFolder must run before start and before any method that saves, because records stays
 * null until then. Numbers come from one AtomicInteger, which start raises to the highest loaded
 * number and createJob increments. Every method that takes an existing job id goes through find,
 * which throws JobTransactionException when the id is absent. cleanupJobs marks one agent's
 * unfinished jobs as failed.
 */
package com.pb.spectrum.platform.server.transaction.api.job.impl;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.impl.RecordFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of this server, numbered 1, 2, ... Each job's record (number, name, agent, status, comment, process
 * flow) is kept in its folder and read back at start, numbering going on from the highest; reports and
 * resource-bundle streams are kept in memory.
 */
public class JobTransactionProviderImpl implements JobTransactionProvider {
    /**
     * The statuses that cleanupJobs treats as unfinished; any other status, or null, is left
     * alone.
     */
    private static final List<String> UNFINISHED = Arrays.asList("ready", "running", "paused", "reporting");

    /**
     * Live jobs by job id; ConcurrentHashMap lets cleanupJobs iterate while other threads create
     * or update jobs.
     */
    private final Map<String, JobStatusImpl> jobs = new ConcurrentHashMap<>();
    /**
     * The highest number handed out so far; it starts at 0, so the first job in an empty folder
     * gets 1.
     */
    private final AtomicInteger lastNumber = new AtomicInteger();
    private RecordFolder records;

    public void setFolder(File folder) {
        records = new RecordFolder(folder);
    }

    public void start() {
        // Rebuilds each saved job; a missing or non-numeric number makes Integer.parseInt throw
        // NumberFormatException, which stops the load.
        records.load().forEach((id, record) -> {
            JobStatusImpl job = new JobStatusImpl(Integer.parseInt(record.getProperty("number")), record.getProperty("name"),
                    record.getProperty("agent"));
            job.status = record.getProperty("status");
            job.comment = record.getProperty("comment");
            job.processFlowId = record.getProperty("processFlow");
            jobs.put(id, job);
            // Keeps the maximum rather than the last value read, because records are not loaded in
            // number order: loaded numbers 3, 7, 5 leave 7, so the next createJob returns 8.
            lastNumber.accumulateAndGet(job.number, Math::max);
        });
    }

    @Override
    public int createJob(String jobId, String jobName, String agentRuntimeId, String jobDefinitionXml) {
        // incrementAndGet gives each concurrent caller its own number; a repeated jobId replaces
        // the earlier entry but still uses up a new number.
        JobStatusImpl job = new JobStatusImpl(lastNumber.incrementAndGet(), jobName, agentRuntimeId);
        jobs.put(jobId, job);
        // Saved at once with status ready and a null comment and process flow, so a restart sees
        // the job even before its first update.
        save(jobId, job);
        return job.number;
    }

    @Override
    public JobStatus getJob(String jobId) throws JobTransactionException {
        return find(jobId);
    }

    @Override
    public void updateJobStatus(String jobId, String status, String comment) throws JobTransactionException {
        JobStatusImpl job = find(jobId);
        // Status and comment are replaced together; a null comment clears the earlier one.
        job.status = status;
        job.comment = comment;
        save(jobId, job);
    }

    @Override
    public void addResourceBundleStream(String jobId, String bundleType, String bundleName, String streamName, byte[] data)
            throws JobTransactionException {
        // Keyed by type, name and stream joined with slashes, so db, lookup, out gives
        // db/lookup/out; the same triple replaces the earlier bytes. Not saved, so the streams are
        // lost when the server restarts.
        find(jobId).bundleStreams.put(bundleType + "/" + bundleName + "/" + streamName, data);
    }

    @Override
    public void addProcessFlow(String jobId, String processFlowId) throws JobTransactionException {
        JobStatusImpl job = find(jobId);
        // A later call replaces the earlier process flow id.
        job.processFlowId = processFlowId;
        save(jobId, job);
    }

    @Override
    public void addReport(String jobId, String reportName, byte[] report) throws JobTransactionException {
        // A report with the same name replaces the earlier bytes; reports are kept only in memory,
        // like bundle streams.
        find(jobId).reports.put(reportName, report);
    }

    @Override
    public synchronized List<String> cleanupJobs(AgentRuntimeIdentifier agentRuntimeIdentifier) {
        List<String> ids = new ArrayList<>();
        jobs.forEach((id, job) -> {
            // The agent is matched by its toString form against the id stored at creation; for
            // example, a paused job of that agent becomes failed and is returned, while an already
            // failed one is skipped.
            if (job.agentRuntimeId.equals(agentRuntimeIdentifier.toString()) && UNFINISHED.contains(job.status)) {
                job.status = "failed";
                save(id, job);
                ids.add(id);
            }
        });
        // The order follows map iteration, not job numbers; the list is empty when nothing
        // matched.
        return ids;
    }

    private void save(String jobId, JobStatusImpl job) {
        // Writes all six fields every time, so each save rewrites the whole record rather than
        // only the changed field.
        records.save(jobId, "number", String.valueOf(job.number), "name", job.name, "agent", job.agentRuntimeId,
                "status", job.status, "comment", job.comment, "processFlow", job.processFlowId);
    }

    /**
     * Shared lookup; the error message shows the missing id in brackets.
     */
    private JobStatusImpl find(String jobId) throws JobTransactionException {
        JobStatusImpl job = jobs.get(jobId);
        if (job == null) {
            throw new JobTransactionException("Job [" + jobId + "] does not exist");
        }
        return job;
    }

    /**
     * Mutable job state; number, name and agent are fixed at creation.
     */
    private static class JobStatusImpl implements JobStatus {
        private final int number;
        private final String name;
        private final String agentRuntimeId;
        /**
         * volatile so that a status set on one thread is seen by getJob readers on another; new
         * jobs start as ready.
         */
        private volatile String status = "ready";
        private volatile String comment;
        private volatile String processFlowId;
        /**
         * ConcurrentHashMap allows puts from several threads without locking the job.
         */
        private final Map<String, byte[]> bundleStreams = new ConcurrentHashMap<>();
        private final Map<String, byte[]> reports = new ConcurrentHashMap<>();

        JobStatusImpl(int number, String name, String agentRuntimeId) {
            this.number = number;
            this.name = name;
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
            // Returns the live map, so later addReport calls also show up through a map returned
            // earlier.
            return reports;
        }
    }
}
