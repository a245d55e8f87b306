package com.pb.spectrum.common.spring.web;

import org.apache.http.client.HttpClient;

/**
 * A logged-in HTTP session with a remote server.
 */
public class RemoteSpectrumHttpSession {
    private final String host;
    private final int port;
    private final boolean secure;
    private final HttpClient httpClient;

    public RemoteSpectrumHttpSession(String host, int port, boolean secure, HttpClient httpClient) {
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.httpClient = httpClient;
    }

    public void login(String username, String password) {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }

    /** The value of the Authorization header that the session's requests carry. */
    public String getAuthorizationHeaderString() {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }

    public void logout() {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }
}
