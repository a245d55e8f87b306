/*
 * Reads the id and name from the archive's properties descriptor and checks that the id names one
 * folder directly under the storage path. It then empties that folder, writes every other entry
 * into it, and returns the id and display name.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.productdata;

import com.pb.spectrum.api.datamanager.DataDescription;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks a product data (.spd) archive below the storage folder. The archive is a zip whose
 * descriptor {@value #DESCRIPTOR} names the data ({@code id}, {@code name}); the other entries are
 * unpacked into {@code <storage>/<id>}, replacing an earlier import of the same id.
 */
public class ProductDataZipHandler {

    static final String DESCRIPTOR = "product-data.properties";

    private final Path storagePath;

    public ProductDataZipHandler(Path storagePath) {
        this.storagePath = storagePath;
    }

    public DataDescription handleZipFile(String zipFile) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry descriptorEntry = zip.getEntry(DESCRIPTOR);
            if (descriptorEntry == null) {
                throw new IOException(zipFile + " has no " + DESCRIPTOR);
            }
            Properties descriptor = new Properties();
            try (InputStream in = zip.getInputStream(descriptorEntry)) {
                descriptor.load(in);
            }
            // A missing id becomes an empty string, which the check below rejects; surrounding
            // spaces are trimmed before the id is used.
            String id = descriptor.getProperty("id", "").trim();
            Path target = storagePath.resolve(id).normalize();
            // The normalized target must sit directly under the storage folder. For example, id
            // 'a/b' gives parent storage/a, '..' and '../x' leave the folder, and '.' normalizes
            // to the storage folder itself, so all of them are rejected.
            if (id.isEmpty() || !target.getParent().equals(storagePath.normalize())) {
                throw new IOException(zipFile + ": invalid product data id '" + id + "'");
            }
            // Deleting first means that files from an earlier import with the same id, which the
            // new archive lacks, do not survive.
            FileUtils.deleteDirectory(target.toFile());
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                Path file = target.resolve(entry.getName()).normalize();
                // An entry such as '../x' resolves outside the target and stops the import;
                // entries read before it have already been written.
                if (!file.startsWith(target)) {
                    throw new IOException(zipFile + ": entry outside the data folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else if (!entry.getName().equals(DESCRIPTOR)) {
                    Files.createDirectories(file.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return new DataDescription(id, descriptor.getProperty("name", id).trim());
        }
    }
}
