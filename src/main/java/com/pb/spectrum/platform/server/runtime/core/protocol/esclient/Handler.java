/*
 * Resolves esclient URLs to connections whose streams open lazily. Each getInputStream or
 * getOutputStream call passes the URL to the injected stream factory, so setStreamFactory must run
 * before any stream is requested.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of esclient URLs ({@code esclient:<stream id>[?register=false]}): their streams come
 * from the stream factory when asked for.
 */
@StreamProtocolHandler(protocol = "esclient")
public class Handler extends URLStreamHandler {

    /**
     * Shared by every connection this handler opens.
     */
    private StreamFactory streamFactory;

    public void setStreamFactory(StreamFactory streamFactory) {
        this.streamFactory = streamFactory;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
            @Override
            public void connect() {
                // No stream is opened here, so connect only marks the connection as connected.
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return streamFactory.createInputStream(url);
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return streamFactory.createOutputStream(url);
            }
        };
    }
}
