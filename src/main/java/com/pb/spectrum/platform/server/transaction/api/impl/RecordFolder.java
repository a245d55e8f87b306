/*
 * Stores key-value records as UTF-8 properties files in one folder, one file per id. save writes a
 * .part file and then atomically moves it over the record's file, so that file holds either the
 * old or the new contents. load reads every .properties file back into a map keyed by id.
 */
package com.pb.spectrum.platform.server.transaction.api.impl;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Records that survive a restart: one properties file each, named by the record's id, in one folder. */
public class RecordFolder {
    private static final String SUFFIX = ".properties";

    private final File folder;

    public RecordFolder(File folder) {
        this.folder = folder;
    }

    /** Writes the record whole, its null values left out: beside its file first, then moved in its place. */
    public synchronized void save(String id, String... keysAndValues) {
        Properties record = new Properties();
        // keysAndValues alternates key and value, so save("7", "state", "done", "note", null)
        // stores only state=done. An odd-length array throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                record.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        // The folder is created on demand and the mkdirs result is ignored; a failure to create it
        // surfaces when the .part file is opened.
        folder.mkdirs();
        File part = new File(folder, id + SUFFIX + ".part");
        try {
            try (Writer out = Files.newBufferedWriter(part.toPath(), StandardCharsets.UTF_8)) {
                record.store(out, null);
            }
            // ATOMIC_MOVE makes the replacement all-or-nothing. Where the file system can't move
            // atomically, Files.move throws AtomicMoveNotSupportedException, an IOException that
            // is rethrown unchecked.
            Files.move(part.toPath(), new File(folder, id + SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The kept records by id. */
    public Map<String, Properties> load() {
        Map<String, Properties> records = new HashMap<>();
        // Only names ending in .properties are read, so leftover .part files are ignored.
        // listFiles gives null when the folder is missing, which yields an empty map.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(SUFFIX));
        for (File file : files != null ? files : new File[0]) {
            Properties record = new Properties();
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                record.load(in);
            } catch (IOException e) {
                // One unreadable file aborts the whole load; no partial map is returned.
                throw new UncheckedIOException(e);
            }
            // The id is the file name minus the suffix, so 42.properties gives 42.
            records.put(file.getName().substring(0, file.getName().length() - SUFFIX.length()), record);
        }
        return records;
    }
}
