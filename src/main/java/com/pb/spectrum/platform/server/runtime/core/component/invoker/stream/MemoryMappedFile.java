package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file mapped in memory that carries the requests or the responses of a session.
 */
public class MemoryMappedFile {

    public MemoryMappedFile(String name, int count, long bufferSize) throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    public ByteBuffer getByteBuffer() {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    public File getFile() {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }
}
