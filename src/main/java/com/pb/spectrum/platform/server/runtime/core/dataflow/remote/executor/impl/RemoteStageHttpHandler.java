package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageRuntimeManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The remote side of remote stages on the HTTP port: a POST of {@code start} (a JSON start request)
 * answers the JSON start response, a DELETE of {@code cleanup/<request id>} cleans up.
 */
public class RemoteStageHttpHandler implements HttpHandler {

    private static final String CLEANUP = "cleanup/";

    private RemoteStageRuntimeManager remoteStageRuntimeManager;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public void setRemoteStageRuntimeManager(RemoteStageRuntimeManager remoteStageRuntimeManager) {
        this.remoteStageRuntimeManager = remoteStageRuntimeManager;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String method = exchange.getRequestMethod();
        try {
            if ("POST".equals(method) && "start".equals(path)) {
                RemoteStageStartRequest request;
                try (InputStream in = exchange.getRequestBody()) {
                    request = objectMapper.readValue(in, RemoteStageStartRequest.class);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The stage runs as the caller the server's authenticator let in (the runner keeps its creator's user).
                SecurityHelper.getInstance().setLoggedInUser(exchange.getPrincipal().getUsername());
                try {
                    send(exchange, 200, objectMapper.writeValueAsString(remoteStageRuntimeManager.start(request)));
                } finally {
                    SecurityHelper.getInstance().setLoggedInUser(null);
                }
            } else if ("DELETE".equals(method) && path.startsWith(CLEANUP)) {
                remoteStageRuntimeManager.cleanup(path.substring(CLEANUP.length()));
                exchange.sendResponseHeaders(204, -1);
            } else {
                send(exchange, 404, method + " " + path + " is not a remote stage request");
            }
        } catch (JsonProcessingException e) {
            send(exchange, 400, e.getOriginalMessage());
        } catch (RemoteStageException e) {
            send(exchange, 500, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
