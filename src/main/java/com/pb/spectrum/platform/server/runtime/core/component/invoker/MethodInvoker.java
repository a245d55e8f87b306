package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.lang.reflect.Method;

/**
 * Calls the methods of a remote component in the process that holds it.
 */
public interface MethodInvoker {

    /**
     * Calls the method with the arguments on the component: returns what it returned, throws what
     * it threw; a failure to reach the process is a {@link MethodInvokerException}.
     */
    Object invoke(Method method, Object[] args) throws Throwable;

    void close() throws MethodInvokerException;
}
