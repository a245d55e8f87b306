package com.pb.spectrum.platform.server.runtime.core.protocol.esfile;

import com.pb.spectrum.api.fileserver.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    public void connect() {
        // the file server has already resolved the file; streams are opened on demand
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return streamConnection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return streamConnection.getOutputStream(append);
    }
}
