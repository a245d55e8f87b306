package com.pb.spectrum.platform.server.runtime.core.component.invoker;

/**
 * The process of a remote component could not be set up.
 */
public class MethodInvokerSetupException extends MethodInvokerException {

    private static final long serialVersionUID = 1L;

    public MethodInvokerSetupException(Throwable cause) {
        super(cause);
    }
}
