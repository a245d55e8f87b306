package com.pb.spectrum.platform.server.config.api.connection;

/** One property that a resource connection offers. */
public class PropertyMetadata {

    private final String name;

    public PropertyMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
