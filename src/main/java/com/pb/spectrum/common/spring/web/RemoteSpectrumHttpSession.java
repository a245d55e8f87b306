package com.pb.spectrum.common.spring.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * A logged-in HTTP session with a remote server: login checks the user's credentials with a GET of
 * the server's {@link #LOGIN_PATH}, and the session's requests then carry them as basic authorization.
 */
public class RemoteSpectrumHttpSession {
    public static final String LOGIN_PATH = "/managers/login";

    private final String host;
    private final int port;
    private final boolean secure;
    private final HttpClient httpClient;
    private String authorization;

    public RemoteSpectrumHttpSession(String host, int port, boolean secure, HttpClient httpClient) {
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.httpClient = httpClient;
    }

    /** Throws IllegalStateException when the server refuses the credentials or cannot be reached. */
    public void login(String username, String password) {
        String header = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        String url = (secure ? "https" : "http") + "://" + host + ":" + port + LOGIN_PATH;
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", header);
        try {
            HttpResponse response = httpClient.execute(get);
            EntityUtils.consume(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            if (code / 100 != 2) {
                throw new IllegalStateException("Login of " + username + " at " + url + " failed: HTTP " + code);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Login of " + username + " at " + url + " failed: " + e.getMessage(), e);
        }
        authorization = header;
    }

    /** The value of the Authorization header that the session's requests carry. */
    public String getAuthorizationHeaderString() {
        if (authorization == null) {
            throw new IllegalStateException("Not logged in to " + host + ":" + port);
        }
        return authorization;
    }

    /** Forgets the credentials; nothing happens when the session is not logged in. */
    public void logout() {
        authorization = null;
    }
}
