package com.pb.spectrum.platform.server.runtime.core.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactoryExtension;

/**
 * Gives the resource connection factory extension registered under a name.
 */
public interface RuntimeExtensionFactoryProvider {

    ResourceConnectionFactoryExtension getFactoryExtension(String name);
}
