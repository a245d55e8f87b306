/*
 * Tracks one session port opened through a MethodInvokerController. The port opens on
 * construction. reconnect closes the current port and then opens a new one, whose number replaces
 * the old one.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.impl;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.Connection;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerController;

import java.io.IOException;

/** A session port that the controller of a remote component process opened. */
public class ConnectionImpl implements Connection {

    private final MethodInvokerController controller;
    private int port;

    public ConnectionImpl(MethodInvokerController controller) throws IOException {
        this.controller = controller;
        this.port = controller.open();
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void reconnect() throws IOException {
        // If close throws, open is never reached and the old port number stays.
        controller.close(port);
        port = controller.open();
    }

    @Override
    public void close() throws IOException {
        controller.close(port);
    }
}
