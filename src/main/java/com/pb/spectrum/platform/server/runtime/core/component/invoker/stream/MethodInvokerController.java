package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The controller that a remote component process binds in the RMI registry under its component id.
 */
public interface MethodInvokerController extends Remote {

    /** Listens on a new loopback port for one session and returns that port. */
    int open() throws RemoteException;

    /** Stops the session of the port. */
    void close(int port) throws RemoteException;

    /** Ends the process. */
    void shutdown() throws RemoteException;
}
