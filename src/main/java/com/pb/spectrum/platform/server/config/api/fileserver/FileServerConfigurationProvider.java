package com.pb.spectrum.platform.server.config.api.fileserver;

/** The configured file server connections, by name. */
public interface FileServerConfigurationProvider {

    FileServerConnection getFileServerConnection(String name) throws FileServerConnectionNotFoundException;
}
