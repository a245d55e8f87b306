package com.pb.spectrum.api.fileserver;

import java.io.File;

/**
 * One entry of a directory listing, taken from a file at construction.
 */
public class DirectoryItem {
    private final String name;
    private final String path;
    private final boolean directory;
    private final long size;
    private final long lastModified;

    public DirectoryItem(File file) {
        this(file.getName(), file);
    }

    /** An entry shown under another name than the file's (a mounted root directory). */
    public DirectoryItem(String name, File file) {
        this.name = name;
        this.path = file.getPath();
        this.directory = file.isDirectory();
        this.size = file.length();
        this.lastModified = file.lastModified();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }
}
