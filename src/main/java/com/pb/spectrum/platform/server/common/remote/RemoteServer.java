/*
 * Immutable description of a remote server: address parts, credentials, version and connect
 * timeout, which RemoteServerEntryImpl uses for service URLs and proxies and
 * RemoteClassLoaderFactory uses for class loading.
 */
package com.pb.spectrum.platform.server.common.remote;

/** Another server of the platform, reached over the network with its own credentials. */
public class RemoteServer extends ServerDefinition {

    private final String name;
    private final String host;
    private final int port;
    /**
     * Picks https over http when RemoteServerEntryImpl.url builds an address.
     */
    private final boolean secure;
    private final String username;
    private final String password;
    private final String version;
    /** In seconds. */
    private final int connectionTimeout;

    public RemoteServer(String id, String name, String host, int port, boolean secure, String username,
                        String password, String version, int connectionTimeout) {
        // Always remote; equality is inherited and goes by id alone, so two instances with one id
        // but different hosts are equal.
        super(id, true);
        this.name = name;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.username = username;
        this.password = password;
        this.version = version;
        this.connectionTimeout = connectionTimeout;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Callers multiply this by 1000 to get milliseconds.
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }
}
