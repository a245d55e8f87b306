package com.pb.spectrum.api.fileserver;

import java.io.File;

/**
 * One entry of a directory listing, taken from a file at construction.
 */
public class DirectoryItem {
    private final String name;

    public DirectoryItem(File file) {
        this(file.getName());
    }

    /** An entry shown under another name than the file's (a mounted root directory). */
    public DirectoryItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
