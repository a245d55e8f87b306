package com.pb.spectrum.platform.server.common;

import java.io.File;

/** The class path of a spawned JVM, built from classes, class names and folders. */
public class ClassPath {

    /** Adds the jar or folder that holds the given class. */
    public void add(Class<?> type) {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    /** Adds the jar or folder that holds the named class, as this JVM loads it. */
    public void add(String className) {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    public void addDirectory(File directory) {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    /** Adds every jar of the folder (the folder followed by {@code *}). */
    public void addDirectoryWildcard(File directory) {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }
}
