package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

public interface RemoteStageMessageReceiver {
    /** The next message, or null at the end of the stream. */
    RemoteStageMessage receive() throws RemoteStageException;
}
