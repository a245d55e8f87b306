/*
 * Wraps a file server in a factory made of two nested lambdas. The connection name and options are
 * captured when a connection is made, and the file server is contacted only when that connection's
 * test runs. An I/O failure during the test becomes a resource connection exception prefixed by
 * the connection name.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.fileserver.impl;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.config.api.connection.fileserver.FileServerProperties;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactoryProvider;

import java.io.IOException;
import java.net.URL;

/** A file server's resource connections: each tests the file server on the URL of its options. */
public class FileServerResourceConnectionFactoryProviderImpl implements FileServerResourceConnectionFactoryProvider {

    @Override
    public ResourceConnectionFactory createFactory(FileServer fileServer) {
        // The outer lambda makes a connection from a name and options; the inner lambda is that
        // connection's test.
        return (FileServerResourceConnectionFactory) (connectionName, options) -> () -> {
            try {
                // A missing URL option becomes the text null through String.valueOf, and new URL
                // rejects it with MalformedURLException. That is an IOException, so it is reported
                // like a failed test.
                fileServer.testConnection(new URL(String.valueOf(options.get(FileServerProperties.URL.getName()))));
                return true;
            } catch (IOException e) {
                throw new ResourceConnectionException(connectionName + ": " + e.getMessage());
            }
        };
    }
}
