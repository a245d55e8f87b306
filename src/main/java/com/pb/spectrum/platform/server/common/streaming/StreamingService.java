package com.pb.spectrum.platform.server.common.streaming;

import java.io.IOException;
import java.net.URLConnection;

/** Streams of another server, read and written over its HTTP port. */
public interface StreamingService {

    /** The authorization header value sent with each request. */
    void setAuthString(String authString);

    /** A connection whose input stream reads the stream at the path. */
    URLConnection getStream(String path) throws IOException;

    /** A connection whose output stream writes the stream at the path. */
    URLConnection postStream(String path) throws IOException;
}
