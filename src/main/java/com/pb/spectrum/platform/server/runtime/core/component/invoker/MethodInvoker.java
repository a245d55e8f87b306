package com.pb.spectrum.platform.server.runtime.core.component.invoker;

/**
 * Calls the methods of a remote component in the process that holds it.
 */
public interface MethodInvoker {

    void close() throws MethodInvokerException;
}
