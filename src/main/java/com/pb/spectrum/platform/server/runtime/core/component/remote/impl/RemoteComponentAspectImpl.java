package com.pb.spectrum.platform.server.runtime.core.component.remote.impl;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Holds the method invoker of each remote component bean. As a bean post-processor of a context
 * that holds it (a CAR's context registers it as "remoteComponentAspect", after the processor that
 * attaches the invokers), it replaces each such bean by a proxy that routes every public method of
 * the bean's class to the invoker.
 */
public class RemoteComponentAspectImpl implements RemoteComponentAspect, BeanPostProcessor {

    private final Map<Object, MethodInvoker> invokers = new IdentityHashMap<>();

    @Override
    public synchronized void setMethodInvoker(MethodInvoker invoker, Object bean) {
        invokers.put(bean, invoker);
    }

    @Override
    public synchronized MethodInvoker getMethodInvoker(Object bean) {
        return invokers.get(bean);
    }

    @Override
    public synchronized MethodInvoker removeMethodInvoker(Object bean) {
        return invokers.remove(bean);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        MethodInvoker invoker = getMethodInvoker(bean);
        if (invoker == null) {
            return bean;
        }
        ProxyFactory factory = new ProxyFactory(bean);
        factory.setProxyTargetClass(true);
        factory.addAdvice((MethodInterceptor) call -> {
            Method method = call.getMethod();
            if (Modifier.isPublic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                return invoker.invoke(method, call.getArguments());
            }
            return call.proceed();
        });
        return factory.getProxy(bean.getClass().getClassLoader());
    }
}
