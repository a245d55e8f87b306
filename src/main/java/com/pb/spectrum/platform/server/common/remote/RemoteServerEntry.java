package com.pb.spectrum.platform.server.common.remote;

/** A configured remote server, and the services it exports. */
public interface RemoteServerEntry {

    RemoteServer getRemoteServer();

    /** A client of the remote server's service of the given type. */
    <T> T createService(Class<T> type);
}
