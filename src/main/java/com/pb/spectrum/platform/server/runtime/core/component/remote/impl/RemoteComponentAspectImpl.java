package com.pb.spectrum.platform.server.runtime.core.component.remote.impl;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/** The method invoker attached to each remote component bean, by bean identity. */
public class RemoteComponentAspectImpl implements RemoteComponentAspect {

    private final Map<Object, MethodInvoker> invokers = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    public void setMethodInvoker(MethodInvoker invoker, Object bean) {
        invokers.put(bean, invoker);
    }

    @Override
    public MethodInvoker getMethodInvoker(Object bean) {
        return invokers.get(bean);
    }

    @Override
    public MethodInvoker removeMethodInvoker(Object bean) {
        return invokers.remove(bean);
    }
}
