/*
 * Builds a resource connection factory for a given file server; building it may fail with a
 * resource connection exception.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;

public interface FileServerResourceConnectionFactoryProvider {
    ResourceConnectionFactory createFactory(FileServer fileServer) throws ResourceConnectionException;
}
