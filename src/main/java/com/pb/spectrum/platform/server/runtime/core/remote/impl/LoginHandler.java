package com.pb.spectrum.platform.server.runtime.core.remote.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Answers the login of a remote HTTP session, once the server's authenticator let it in, with the user's name. */
public class LoginHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] name = exchange.getPrincipal().getUsername().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, name.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(name);
        }
    }
}
