package com.pb.spectrum.platform.server.common;

/** The path of nested subflow names; its text is the prefix of a stage label (empty at the top). */
public final class Namespace {

    private static final String SEPARATOR = ".";

    private final String prefix;

    public Namespace() {
        this("");
    }

    private Namespace(String prefix) {
        this.prefix = prefix;
    }

    /** A new namespace one level below this one; this one is unchanged. */
    public Namespace append(String name) {
        return new Namespace(prefix + name + SEPARATOR);
    }

    @Override
    public String toString() {
        return prefix;
    }
}
