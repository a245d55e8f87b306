package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.IOException;

/**
 * The control connection of a session with a remote component process.
 */
public interface Connection {

    int getPort();

    void reconnect() throws IOException;

    void close() throws IOException;
}
