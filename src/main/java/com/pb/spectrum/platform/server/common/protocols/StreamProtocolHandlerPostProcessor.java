package com.pb.spectrum.platform.server.common.protocols;

import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Makes a bean annotated as a stream protocol handler the JVM's handler of its protocol. The JVM
 * takes one URLStreamHandlerFactory and caches the handler it gives per protocol, so the factory is
 * installed once and hands out a handler that forwards to the bean registered now (contexts may
 * be started and closed several times in one JVM).
 */
public class StreamProtocolHandlerPostProcessor implements DestructionAwareBeanPostProcessor {

    private static final Map<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();
    private static boolean factoryInstalled;

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        StreamProtocolHandler annotation = bean.getClass().getAnnotation(StreamProtocolHandler.class);
        if (annotation != null) {
            installFactory();
            HANDLERS.put(annotation.protocol(), (URLStreamHandler) bean);
        }
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) {
        HANDLERS.remove(bean.getClass().getAnnotation(StreamProtocolHandler.class).protocol(), bean);
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        return bean.getClass().getAnnotation(StreamProtocolHandler.class) != null;
    }

    private static synchronized void installFactory() {
        if (!factoryInstalled) {
            URL.setURLStreamHandlerFactory(protocol -> HANDLERS.containsKey(protocol) ? new Forwarder(protocol) : null);
            factoryInstalled = true;
        }
    }

    private static final class Forwarder extends URLStreamHandler {
        private final String protocol;

        Forwarder(String protocol) {
            this.protocol = protocol;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            URLStreamHandler handler = HANDLERS.get(protocol);
            if (handler == null) {
                throw new IOException("No handler is registered for protocol " + protocol);
            }
            // URL's public constructor is the way to reach the bean's protected openConnection.
            return new URL(null, url.toString(), handler).openConnection();
        }
    }
}
