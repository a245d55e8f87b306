/*
 * Checked exception that carries only a message.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }
}
