/*
 * Hooks file servers into the Spring bean lifecycle by checking each bean's runtime class for the
 * StreamServer annotation. An annotated bean is registered with the injected runtime provider
 * after it is initialized and unregistered before it is destroyed. Annotated beans are cast to
 * FileServer, so the annotation is expected only on FileServer implementations.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeProvider;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Auto-registers resource stream servers annotated with {@link com.pb.spectrum.api.fileserver.StreamServer}
 * when they begin and end their life cycles
 */
public class FileServerPostProcessor implements DestructionAwareBeanPostProcessor
{
    private FileServerRuntimeProvider fileServerRuntimeProvider;

    public FileServerPostProcessor(final FileServerRuntimeProvider fileServerRuntimeProvider)
    {
        this.fileServerRuntimeProvider = fileServerRuntimeProvider;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
    {
        // Returns the bean unchanged; registration waits until initialization has finished.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
    {
        StreamServer streamServer = bean.getClass().getAnnotation(StreamServer.class);
        if(streamServer != null) {
            fileServerRuntimeProvider.registerFileServer((FileServer) bean);
        }

        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException
    {
        StreamServer streamServer = bean.getClass().getAnnotation(StreamServer.class);
        if(streamServer != null) {
            fileServerRuntimeProvider.unregisterFileServer((FileServer) bean);
        }
    }

    /**
     * Limits destruction callbacks to annotated beans, so postProcessBeforeDestruction runs only
     * for beans that were registered here.
     */
    @Override
    public boolean requiresDestruction(Object bean) {
        StreamServer streamServer = bean.getClass().getAnnotation(StreamServer.class);
        return streamServer != null;
    }
}
