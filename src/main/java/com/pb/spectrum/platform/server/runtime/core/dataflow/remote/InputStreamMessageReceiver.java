package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

import java.io.InputStream;

/** Reads the messages that an OutputStreamMessageSender wrote, resolving classes with the given class loader. */
public class InputStreamMessageReceiver implements RemoteStageMessageReceiver {
    private final InputStream input;
    private final ClassLoader classLoader;

    public InputStreamMessageReceiver(InputStream input, ClassLoader classLoader) {
        this.input = input;
        this.classLoader = classLoader;
    }

    @Override
    public RemoteStageMessage receive() throws RemoteStageException {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }
}
