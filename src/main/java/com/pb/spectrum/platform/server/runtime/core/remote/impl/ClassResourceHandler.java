/*
 * Serves each resource of this server's class loader, named by the request path after the context,
 * reading it whole into memory. The exchange is closed in every case, including a missing
 * resource.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Serves the classes and resources of this server's class loader below its context path, for remote class loaders. */
public class ClassResourceHandler implements HttpHandler {

    private ClassLoaderManager classLoaderManager;

    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Example: context /classes and request /classes/com/x/A.class ask for com/x/A.class.
        String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        try (InputStream in = classLoaderManager.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] content = in.readAllBytes();
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // Reading the whole resource first gives the exact length; a HEAD request gets the
            // status with no body.
            exchange.sendResponseHeaders(200, head ? -1 : content.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
