package com.pb.spectrum.platform.server.config.api.fileserver;

/** A named connection to a file server, given by its URL. */
public class FileServerConnection {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
