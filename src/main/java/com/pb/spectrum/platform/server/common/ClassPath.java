package com.pb.spectrum.platform.server.common;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.LinkedHashSet;
import java.util.Set;

/** The class path of a spawned JVM, built from classes, class names and folders. */
public class ClassPath {

    private final Set<String> entries = new LinkedHashSet<>();

    /** Adds the jar or folder that holds the given class; a JDK or generated class adds nothing. */
    public void add(Class<?> type) {
        CodeSource source = type.getProtectionDomain().getCodeSource();
        if (source != null && source.getLocation() != null) {
            try {
                entries.add(new File(source.getLocation().toURI()).getAbsolutePath());
            } catch (URISyntaxException | IllegalArgumentException e) {
                throw new IllegalArgumentException("No class path entry for " + type.getName(), e);
            }
        }
    }

    /** Adds the jar or folder that holds the named class, as this JVM loads it; an unknown name adds nothing. */
    public void add(String className) {
        try {
            add(Class.forName(className, false, ClassPath.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            // not on this JVM's class path: nothing to pass on
        }
    }

    public void addDirectory(File directory) {
        entries.add(directory.getAbsolutePath());
    }

    /** Adds every jar of the folder (the folder followed by {@code *}). */
    public void addDirectoryWildcard(File directory) {
        entries.add(directory.getAbsolutePath() + File.separator + "*");
    }

    /** The entries joined as the {@code -cp} argument of a JVM. */
    @Override
    public String toString() {
        return String.join(File.pathSeparator, entries);
    }
}
