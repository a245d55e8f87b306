/*
 * Opens HTTP connections to another server's streams, each at the base URL plus the given path.
 * Each connection carries the Authorization header when an auth string is set. getStream returns
 * the plain connection for a GET. postStream wraps a chunked POST so that closing its output
 * stream reads the response code and throws on any status outside 2xx.
 */
package com.pb.spectrum.platform.server.common.streaming.impl;

import com.pb.spectrum.platform.server.common.streaming.StreamingService;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a stream of another server with a GET of its id below {@link #CONTEXT}, and writes one with
 * a chunked POST whose answer is checked when the output is closed.
 */
public class StreamingServiceImpl implements StreamingService {

    /** The context path of the streams on a server's HTTP port. */
    public static final String CONTEXT = "/streaming/";

    /**
     * Scheme, host, port and context path as the factory builds them; a path is appended exactly
     * as given.
     */
    private final String baseUrl;
    /**
     * The value is read each time a connection opens, so setting it affects later connections
     * only.
     */
    private String authString;

    StreamingServiceImpl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void setAuthString(String authString) {
        this.authString = authString;
    }

    @Override
    public URLConnection getStream(String path) throws IOException {
        return open(path, "GET");
    }

    @Override
    public URLConnection postStream(String path) throws IOException {
        HttpURLConnection http = open(path, "POST");
        http.setDoOutput(true);
        // Chunked mode sends the body in 8192-byte pieces as it is written, instead of buffering
        // all of it to learn its length.
        http.setChunkedStreamingMode(8192);
        return new URLConnection(http.getURL()) {
            @Override
            public void connect() throws IOException {
                http.connect();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return new FilterOutputStream(http.getOutputStream()) {
                    @Override
                    public void write(byte[] bytes, int offset, int length) throws IOException {
                        // Passes the whole range straight through; FilterOutputStream's inherited
                        // version would write it one byte at a time.
                        out.write(bytes, offset, length);
                    }

                    @Override
                    public void close() throws IOException {
                        // Closing first ends the chunked body; only then can the server's response
                        // code be read.
                        super.close();
                        int code = http.getResponseCode();
                        http.disconnect();
                        // code / 100 keeps the hundreds digit: 200 through 299 pass, while 404
                        // gives 4 and throws.
                        if (code / 100 != 2) {
                            throw new IOException("Posting " + http.getURL() + " failed: HTTP " + code);
                        }
                    }
                };
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // Reads the body of the POST's response.
                return http.getInputStream();
            }
        };
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        // The cast holds for the http and https URLs the factory builds.
        HttpURLConnection http = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        http.setRequestMethod(method);
        if (authString != null) {
            http.setRequestProperty("Authorization", authString);
        }
        return http;
    }
}
