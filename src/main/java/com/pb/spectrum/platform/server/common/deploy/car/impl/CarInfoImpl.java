/*
 * Describes one archive by its URL and parses its JSON descriptor lazily with Jackson, caching the
 * result; a missing name falls back to the file name.
 */
package com.pb.spectrum.platform.server.common.deploy.car.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.jar.JarFile;

/** A CAR archive; its metadata (name, product group) is read from the descriptor when first asked for. */
public class CarInfoImpl implements CarInfo {

    private final URL url;
    /**
     * Null until the first successful read; synchronized access means the descriptor is parsed at
     * most once.
     */
    private Metadata metadata;

    public CarInfoImpl(URL url) {
        this.url = url;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    /** The name defaults to the archive's file name without ".car". */
    @Override
    public synchronized CarMetadata getCarMetadata() {
        if (metadata == null) {
            File file = new File(url.getFile());
            try (JarFile jar = new JarFile(file);
                 InputStream in = jar.getInputStream(jar.getEntry(CARVerifier.DESCRIPTOR))) {
                // Jackson fills the public fields name and productGroup; unknown descriptor keys
                // are ignored through the annotation below.
                metadata = new ObjectMapper().readValue(in, Metadata.class);
            } catch (IOException e) {
                // On failure metadata stays null, so the next call reads the descriptor again.
                throw new UncheckedIOException(e);
            }
            if (metadata.name == null || metadata.name.isEmpty()) {
                // The regex is anchored at the end: "geo.car" becomes "geo", and "a.car.car"
                // becomes "a.car".
                metadata.name = file.getName().replaceFirst("\\.car$", "");
            }
        }
        return metadata;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Metadata implements CarMetadata {
        public String name;
        public String productGroup;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getProductGroup() {
            return productGroup;
        }
    }
}
