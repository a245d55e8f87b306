package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;

import java.io.IOException;

/**
 * Calls a remote component's methods through the streams of its session.
 */
public class StreamMethodInvoker implements MethodInvoker {

    public StreamMethodInvoker(String beanName, StreamProvider streamProvider) throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public void close() throws MethodInvokerException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }
}
