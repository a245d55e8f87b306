package com.pb.spectrum.platform.server.runtime.core.protocol.esfile;

import com.pb.spectrum.api.fileserver.StreamConnection;

import java.io.IOException;
import java.net.URLConnection;

/**
 * A URL connection of the esfile protocol over a file server's stream connection; its output
 * appends when asked.
 */
public class ESFileURLConnection extends URLConnection {

    private final StreamConnection streamConnection;
    private final boolean append;

    public ESFileURLConnection(StreamConnection streamConnection, boolean append) {
        super(null);
        this.streamConnection = streamConnection;
        this.append = append;
    }

    @Override
    public void connect() throws IOException {
        throw new UnsupportedOperationException("Not yet: File servers and the esfile protocol: register servers, pick one for a URL, list folders with and without mounts, read and write esfile URLs");
    }
}
