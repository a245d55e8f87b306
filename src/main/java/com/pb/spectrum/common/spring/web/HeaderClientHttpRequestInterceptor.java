/*
 * Spring client interceptor that stamps a fixed set of headers onto each outgoing request and then
 * passes it on unchanged down the execution chain.
 */
package com.pb.spectrum.common.spring.web;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Sets the given headers on every request, replacing headers of the same name.
 */
public class HeaderClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
    private final HttpHeaders headers;

    public HeaderClientHttpRequestInterceptor(HttpHeaders headers) {
        this.headers = headers;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // putAll replaces the whole value list of each header named in the map, so an existing
        // Accept is overwritten rather than added to; other headers stay.
        request.getHeaders().putAll(headers);
        return execution.execute(request, body);
    }
}
