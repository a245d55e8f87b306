package com.pb.spectrum.platform.server.runtime.core.platform;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

public interface PlatformRuntimeManager {

    /**
     * Identifies this server's agent (host and port) in the cluster.
     */
    AgentRuntimeIdentifier getAgentRuntimeIdentifier();
}
