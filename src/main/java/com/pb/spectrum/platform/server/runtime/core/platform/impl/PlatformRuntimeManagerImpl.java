/*
 * Gives this server's agent identity, built once from the local host name and the port passed in.
 */
package com.pb.spectrum.platform.server.runtime.core.platform.impl;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** This server's agent: this host and the port the server answers on. */
public class PlatformRuntimeManagerImpl implements PlatformRuntimeManager {

    private final AgentRuntimeIdentifier agentRuntimeIdentifier;

    /**
     * A local host name that cannot be resolved fails construction with UnknownHostException; the
     * name is not looked up again later.
     */
    public PlatformRuntimeManagerImpl(int port) throws UnknownHostException {
        this.agentRuntimeIdentifier = new AgentRuntimeIdentifier(InetAddress.getLocalHost().getHostName(), port, false);
    }

    @Override
    public AgentRuntimeIdentifier getAgentRuntimeIdentifier() {
        return agentRuntimeIdentifier;
    }
}
