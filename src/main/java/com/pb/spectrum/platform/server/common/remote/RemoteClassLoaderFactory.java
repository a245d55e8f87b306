/*
 * Builds a URLClassLoader whose single root is the remote server's classes path. Its URL handler
 * opens each request as an ordinary connection, then adds a Basic authorization header and the
 * server's connect timeout. Classes the parent loader cannot supply are fetched from the remote
 * server.
 */
package com.pb.spectrum.platform.server.common.remote;

import com.pb.spectrum.platform.server.common.remote.impl.RemoteServerEntryImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Class loaders that load classes of a remote server: its {@code /remoting/classes/} path, signed in as its user. */
public class RemoteClassLoaderFactory {

    public ClassLoader getClassLoader(RemoteServerEntry entry, ClassLoader parent) {
        RemoteServer server = entry.getRemoteServer();
        // Computed once per loader from username:password in UTF-8 Base64; changed credentials
        // need a new loader.
        String authorization = "Basic " + Base64.getEncoder().encodeToString(
                (server.getUsername() + ":" + server.getPassword()).getBytes(StandardCharsets.UTF_8));
        URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                URLConnection connection = new URL(url.toExternalForm()).openConnection();
                // Seconds to milliseconds: 30 becomes 30000.
                connection.setConnectTimeout(1000 * server.getConnectionTimeout());
                connection.setRequestProperty("Authorization", authorization);
                return connection;
            }
        };
        try {
            // Class URLs resolved against this root keep the custom handler, so every class
            // request carries the header.
            URL root = new URL(null, RemoteServerEntryImpl.url(server, "/remoting/classes/"), handler);
            return new URLClassLoader(new URL[] {root}, parent);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
