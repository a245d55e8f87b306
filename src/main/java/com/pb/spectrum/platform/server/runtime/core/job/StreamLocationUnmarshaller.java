package com.pb.spectrum.platform.server.runtime.core.job;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

/** Reads the stream location from a stage's settings element. */
public class StreamLocationUnmarshaller {
    private final Element settings;

    public StreamLocationUnmarshaller(Element settings) {
        this.settings = settings;
    }

    /** The location, or null when the settings hold none. */
    public URL getUrl() throws MalformedURLException {
        throw new UnsupportedOperationException("Not yet: Job options: stream overrides and their validation rules, job stream locations, client streams, resource bundles and mail notifications");
    }
}
