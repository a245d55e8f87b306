package com.pb.spectrum.platform.server.runtime.api.fileserver;

/** A file server refused access to a path. */
public class FileServerAccessViolationException extends FileServerRuntimeException {
    private static final long serialVersionUID = 1L;

    public FileServerAccessViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
