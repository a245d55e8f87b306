package com.pb.spectrum.api.fileserver;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Accepts files whose name matches a pattern of {@code *} and {@code ?} wildcards, case-sensitively
 * where the file system is. A null or empty pattern accepts every file.
 */
public class WildcardFileFilter implements FileFilter {
    private final String pattern;

    public WildcardFileFilter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File file) {
        return pattern == null || pattern.isEmpty()
                || FilenameUtils.wildcardMatch(file.getName(), pattern, IOCase.SYSTEM);
    }
}
