package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

/**
 * An error in the configured local system.
 */
public class LocalSystemRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public LocalSystemRuntimeException(String message) {
        super(message);
    }
}
