package com.pb.spectrum.platform.server.config.api.system;

import java.util.List;

/** Whether the local file system is reached through mounts, and the root directories mounted. */
public interface LocalSystemConfigurationProvider {

    boolean isMountsEnabled();

    List<RootDirectory> getLocalSystemRootDirectories() throws LocalSystemConfigurationException;
}
