/*
 * Value object naming a node by host, port and SSL flag; equal identifiers hash alike, so it can
 * serve as a map key.
 */
package com.pb.spectrum.platform.server.common.cluster;

import java.io.Serializable;
import java.util.Objects;

/** Identifies a server node by the host and port it answers on. */
public final class AgentRuntimeIdentifier implements Serializable {

    private final String host;
    private final int port;
    private final boolean ssl;

    public AgentRuntimeIdentifier(String host, int port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSSL() {
        return ssl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgentRuntimeIdentifier)) {
            return false;
        }
        AgentRuntimeIdentifier other = (AgentRuntimeIdentifier) o;
        // Host may be null; Objects.equals treats two null hosts as equal.
        return port == other.port && ssl == other.ssl && Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Objects.hash(host, port, ssl);
    }

    /** {@code host:port}, the form stored with jobs and process flows. */
    @Override
    public String toString() {
        // The SSL flag is left out, so identifiers that differ only in ssl are unequal yet both
        // print as, e.g., "node1:8080".
        return host + ":" + port;
    }
}
