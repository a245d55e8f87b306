/*
 * Implemented here both over an object stream and as a batching wrapper around another sender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

public interface RemoteStageMessageSender {
    void send(RemoteStageMessage message) throws RemoteStageException;

    void close() throws RemoteStageException;
}
