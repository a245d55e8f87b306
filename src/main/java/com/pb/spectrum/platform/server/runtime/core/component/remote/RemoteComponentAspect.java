package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;

/**
 * Routes the calls of a remote component bean to the method invoker attached to it.
 */
public interface RemoteComponentAspect {

    void setMethodInvoker(MethodInvoker invoker, Object bean);

    MethodInvoker getMethodInvoker(Object bean);

    MethodInvoker removeMethodInvoker(Object bean);
}
