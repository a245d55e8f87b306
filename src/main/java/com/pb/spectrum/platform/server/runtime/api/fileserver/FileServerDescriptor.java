/*
 * Immutable description of a file server: its name, a label and a flag marking it internal, all
 * fixed at construction.
 */
package com.pb.spectrum.platform.server.runtime.api.fileserver;

public class FileServerDescriptor {
    private final String name;
    private final String label;
    private final boolean internal;

    public FileServerDescriptor(String name, String label, boolean internal) {
        this.name = name;
        this.label = label;
        this.internal = internal;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isInternal() {
        return internal;
    }
}
