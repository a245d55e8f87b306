package com.pb.spectrum.platform.server.runtime.api.job;

import java.io.Serializable;

/** The stream location of a stage, the stage label prefixed by its subflow namespace. */
public class StageStreamLocation implements Serializable {
    private final String stageName;
    private final String url;

    public StageStreamLocation(String stageName, String url) {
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
