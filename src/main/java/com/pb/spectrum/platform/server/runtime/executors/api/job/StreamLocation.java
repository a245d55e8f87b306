/*
 * Mutable holder for one stream's URL, which is null until set.
 */
package com.pb.spectrum.platform.server.runtime.executors.api.job;

public class StreamLocation {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
