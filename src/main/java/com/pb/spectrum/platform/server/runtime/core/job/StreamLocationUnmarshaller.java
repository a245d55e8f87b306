package com.pb.spectrum.platform.server.runtime.core.job;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the stream location from a stage's settings element: the text of its first {@code location} element. */
public class StreamLocationUnmarshaller {
    public static final String LOCATION = "location";

    private final Element settings;

    public StreamLocationUnmarshaller(Element settings) {
        this.settings = settings;
    }

    /** The location, or null when the settings hold none. */
    public URL getUrl() throws MalformedURLException {
        NodeList locations = settings.getElementsByTagName(LOCATION);
        String location = locations.getLength() > 0 ? locations.item(0).getTextContent().trim() : "";
        return location.isEmpty() ? null : new URL(location);
    }
}
