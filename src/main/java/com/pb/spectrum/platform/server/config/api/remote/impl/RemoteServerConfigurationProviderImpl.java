package com.pb.spectrum.platform.server.config.api.remote.impl;

import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** This server's own definition (its agent's host:port as id) and the remote servers it knows, by id. */
public class RemoteServerConfigurationProviderImpl implements RemoteServerConfigurationProvider, LocalServerProvider, RemoteManagerProxyFactory {

    private final ServerDefinition localServer;
    private final Map<String, RemoteServer> remoteServers = new ConcurrentHashMap<>();

    public RemoteServerConfigurationProviderImpl(PlatformRuntimeManager platformRuntimeManager) {
        this.localServer = new ServerDefinition(platformRuntimeManager.getAgentRuntimeIdentifier().toString(), false);
    }

    @Override
    public ServerDefinition getLocalServer() {
        return localServer;
    }

    @Override
    public RemoteServer getRemoteServerById(String id) {
        return remoteServers.get(id);
    }

    @Override
    public RemoteServer getRemoteServerByName(String name) {
        return remoteServers.values().stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }
}
