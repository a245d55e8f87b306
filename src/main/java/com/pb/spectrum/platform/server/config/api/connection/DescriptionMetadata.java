package com.pb.spectrum.platform.server.config.api.connection;

/** The description shown for a resource connection. */
public class DescriptionMetadata {

    private final String description;

    public DescriptionMetadata(String description) {
        this.description = description;
    }
}
