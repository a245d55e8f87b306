/*
 * Reports how many server nodes form the cluster.
 */
package com.pb.spectrum.platform.server.common.cluster;

public interface ClusterManager {

    int getNodeCount();
}
