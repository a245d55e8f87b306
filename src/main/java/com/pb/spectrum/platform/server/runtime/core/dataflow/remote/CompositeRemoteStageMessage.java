/*
 * Holds the list it is given as is; BatchedRemoteStageMessageSender hands over a list it no longer
 * touches.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import java.util.List;

/** Several messages sent as one, handled in order. */
public class CompositeRemoteStageMessage implements RemoteStageMessage {
    private final List<RemoteStageMessage> messages;

    public CompositeRemoteStageMessage(List<RemoteStageMessage> messages) {
        this.messages = messages;
    }

    public List<RemoteStageMessage> getMessages() {
        return messages;
    }
}
