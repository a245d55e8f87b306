package com.pb.spectrum.platform.server.common.cluster.impl;

import com.pb.spectrum.platform.server.common.cluster.ClusterManager;

/** The cluster of this server: a single node. */
public class ClusterManagerImpl implements ClusterManager {

    @Override
    public int getNodeCount() {
        return 1;
    }
}
