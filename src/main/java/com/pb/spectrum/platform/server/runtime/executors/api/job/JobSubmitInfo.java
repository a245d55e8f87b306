package com.pb.spectrum.platform.server.runtime.executors.api.job;

import java.util.Collection;

public class JobSubmitInfo {
    private final String jobId;
    private Collection<FileResource> fileResources;

    public JobSubmitInfo(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setFileResources(Collection<FileResource> fileResources) {
        this.fileResources = fileResources;
    }

    public Collection<FileResource> getFileResources() {
        return fileResources;
    }
}
