/*
 * A resource connection failure described by a message.
 */
package com.pb.spectrum.api.metadata.connection;

public class ResourceConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResourceConnectionException(String message) {
        super(message);
    }
}
