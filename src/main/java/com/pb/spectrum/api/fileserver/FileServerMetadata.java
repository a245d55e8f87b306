package com.pb.spectrum.api.fileserver;

/**
 * A configured file server connection: its name and URL.
 */
public class FileServerMetadata {
    private final String name;
    private final String url;

    public FileServerMetadata(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
