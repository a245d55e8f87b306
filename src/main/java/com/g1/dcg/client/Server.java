package com.g1.dcg.client;

/**
 * Connection to a server of the legacy message protocol.
 */
public class Server {

    public void setConnectionProperty(String name, String value) {
        throw new UnsupportedOperationException("Not yet: Remote servers: a registered remote server's stages, services and report templates appear here, and service requests are forwarded to it");
    }

    public void connect() {
        throw new UnsupportedOperationException("Not yet: Remote servers: a registered remote server's stages, services and report templates appear here, and service requests are forwarded to it");
    }

    public Service getService(String serviceName) {
        throw new UnsupportedOperationException("Not yet: Remote servers: a registered remote server's stages, services and report templates appear here, and service requests are forwarded to it");
    }

    public void disconnect() {
        throw new UnsupportedOperationException("Not yet: Remote servers: a registered remote server's stages, services and report templates appear here, and service requests are forwarded to it");
    }
}
