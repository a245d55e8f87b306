package com.pb.spectrum.platform.server.config.api.remote;

import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

/** The configured remote servers and this server's own definition. */
public interface RemoteServerConfigurationProvider {

    ServerDefinition getLocalServer();

    /** The remote server with that id, or null. */
    RemoteServer getRemoteServerById(String id);

    /** The remote server with that name, or null. */
    RemoteServer getRemoteServerByName(String name);
}
