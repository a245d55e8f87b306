/*
 * Checked failure to reach or use a component process; it can only wrap a cause.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

public class MethodInvokerException extends Exception {

    private static final long serialVersionUID = 1L;

    public MethodInvokerException(Throwable cause) {
        super(cause);
    }
}
