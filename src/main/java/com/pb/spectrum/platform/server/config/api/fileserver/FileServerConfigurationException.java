/*
 * The exception that wraps a failure while reading file server configuration.
 */
package com.pb.spectrum.platform.server.config.api.fileserver;

public class FileServerConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileServerConfigurationException(Throwable cause) {
        super(cause);
    }
}
