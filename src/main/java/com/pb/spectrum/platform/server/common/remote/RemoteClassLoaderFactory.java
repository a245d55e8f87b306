package com.pb.spectrum.platform.server.common.remote;

/** Class loaders that load classes of a remote server. */
public class RemoteClassLoaderFactory {

    public ClassLoader getClassLoader(RemoteServerEntry entry, ClassLoader parent) {
        throw new UnsupportedOperationException("Not yet: Remote servers: a registered remote server's stages, services and report templates appear here, and service requests are forwarded to it");
    }
}
