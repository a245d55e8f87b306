package com.pb.spectrum.platform.server.runtime.core.rmi.impl;

import com.pb.spectrum.platform.server.runtime.core.rmi.RMIRegistryManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * An RMI registry on the loopback address, made on first use, on the port given at construction
 * (0: any free port). A JVM holds one registry at a time, so stop unexports it.
 */
public class RMIRegistryManagerImpl implements RMIRegistryManager {

    private final int configuredPort;
    private Registry registry;
    private volatile int port;

    public RMIRegistryManagerImpl(int port) {
        this.configuredPort = port;
    }

    @Override
    public synchronized int getPort() {
        if (registry == null) {
            try {
                registry = LocateRegistry.createRegistry(configuredPort, null, requested -> {
                    ServerSocket socket = new ServerSocket(requested, 50, InetAddress.getLoopbackAddress());
                    port = socket.getLocalPort();
                    return socket;
                });
            } catch (RemoteException e) {
                throw new IllegalStateException("Cannot create the RMI registry on port " + configuredPort, e);
            }
        }
        return port;
    }

    public synchronized void stop() throws NoSuchObjectException {
        if (registry != null) {
            UnicastRemoteObject.unexportObject(registry, true);
            registry = null;
        }
    }
}
