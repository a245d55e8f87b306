package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects the writer and the reader of a stream id in this process through a bounded pipe.
 */
public class LocalStreamFactory {

    private final int queueSize;
    private final int timeout;

    public LocalStreamFactory(int queueSize, int timeout) {
        this.queueSize = queueSize;
        this.timeout = timeout;
    }

    public InputStream createInputStream(String streamId) throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }

    public OutputStream createOutputStream(String streamId) throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }
}
