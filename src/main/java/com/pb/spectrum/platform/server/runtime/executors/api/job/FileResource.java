package com.pb.spectrum.platform.server.runtime.executors.api.job;

/** A client stream of a job: the stage (label) that reads or writes it and its esclient URL. */
public class FileResource {
    private final String stageName;
    private final String url;

    public FileResource(String stageName, String url) {
        this.stageName = stageName;
        this.url = url;
    }

    public String getStageName() {
        return stageName;
    }

    public String getUrl() {
        return url;
    }
}
