package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import java.io.IOException;

/**
 * A path lies outside every root directory that the local system mounts.
 */
public class AccessViolationException extends IOException {

    private static final long serialVersionUID = 1L;

    public AccessViolationException(String message) {
        super(message);
    }
}
