package com.pb.spectrum.platform.server.config.api.fileserver;

/** No file server connection of that name is configured. */
public class FileServerConnectionNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileServerConnectionNotFoundException(String message) {
        super(message);
    }
}
