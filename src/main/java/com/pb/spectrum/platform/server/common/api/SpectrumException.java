/*
 * Checked platform exception built from either a message or a cause.
 */
package com.pb.spectrum.platform.server.common.api;

public class SpectrumException extends Exception {

    public SpectrumException(String message) {
        super(message);
    }

    public SpectrumException(Throwable cause) {
        super(cause);
    }
}
