/*
 * Unchecked wrapper; its message is the cause's toString.
 */
package com.pb.spectrum.platform.server.common.api;

public class SpectrumRuntimeException extends RuntimeException {

    public SpectrumRuntimeException(Throwable cause) {
        super(cause);
    }
}
