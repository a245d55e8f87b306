/*
 * File server failure as a checked IOException subtype, so code that already catches IOException
 * also catches it; it takes a message, a cause or both.
 */
package com.pb.spectrum.platform.server.runtime.api.fileserver;

import java.io.IOException;

public class FileServerRuntimeException extends IOException {
    private static final long serialVersionUID = 1L;

    public FileServerRuntimeException(String message) {
        super(message);
    }

    public FileServerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileServerRuntimeException(Throwable cause) {
        super(cause);
    }
}
