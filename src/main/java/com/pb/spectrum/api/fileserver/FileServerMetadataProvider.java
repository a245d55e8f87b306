package com.pb.spectrum.api.fileserver;

public interface FileServerMetadataProvider {
    /** Null when no file server connection has that name. */
    FileServerMetadata getFileServerMetadata(String name);
}
