package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The streams of this server on its HTTP port, for the streaming services of other servers: a GET
 * of a stream id reads the local esclient stream of that id, a POST writes it. The other end
 * registers the id; an id that stays unregistered answers 404.
 */
public class StreamHttpHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        URL url = new URL("esclient:" + id + "?register=false");
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                try (InputStream in = url.openConnection().getInputStream()) {
                    exchange.sendResponseHeaders(200, 0);
                    try (OutputStream out = exchange.getResponseBody()) {
                        copy(in, out);
                    }
                }
            } else if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody(); OutputStream out = url.openConnection().getOutputStream()) {
                    copy(in, out);
                }
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } catch (IllegalStateException e) {
            byte[] message = e.getMessage().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, message.length);
            exchange.getResponseBody().write(message);
        } finally {
            exchange.close();
        }
    }

    /** Each chunk is passed on at once, so the reader gets the data as it comes. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }
}
