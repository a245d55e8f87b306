package com.pb.spectrum.platform.server.common.remote.impl;

import com.caucho.hessian.client.HessianProxyFactory;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;

import java.net.MalformedURLException;

/** A remote server whose services are Hessian proxies to {@code /remoting/<interface>} on its HTTP port. */
public class RemoteServerEntryImpl implements RemoteServerEntry {

    private final RemoteServer remoteServer;

    public RemoteServerEntryImpl(RemoteServer remoteServer) {
        this.remoteServer = remoteServer;
    }

    @Override
    public RemoteServer getRemoteServer() {
        return remoteServer;
    }

    /** Signed in with the remote server's user and password. */
    @Override
    public <T> T createService(Class<T> type) {
        HessianProxyFactory factory = new HessianProxyFactory();
        factory.setUser(remoteServer.getUsername());
        factory.setPassword(remoteServer.getPassword());
        factory.setConnectTimeout(1000L * remoteServer.getConnectionTimeout());
        factory.getSerializerFactory().setAllowNonSerializable(true);
        try {
            return type.cast(factory.create(type, url(remoteServer, "/remoting/" + type.getSimpleName()), type.getClassLoader()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The URL of a path on the remote server's HTTP port. */
    public static String url(RemoteServer server, String path) {
        return (server.isSecure() ? "https" : "http") + "://" + server.getHost() + ":" + server.getPort() + path;
    }
}
