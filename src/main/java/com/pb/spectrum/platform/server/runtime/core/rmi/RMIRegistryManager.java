package com.pb.spectrum.platform.server.runtime.core.rmi;

/**
 * Owns the RMI registry that remote component processes bind their controllers in.
 */
public interface RMIRegistryManager {

    int getPort();
}
