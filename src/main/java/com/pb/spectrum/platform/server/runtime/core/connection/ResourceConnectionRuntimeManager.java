/*
 * Declares a registry of resource connection registrations: a registration is added whole, then
 * looked up or removed by its connection type alone.
 */
package com.pb.spectrum.platform.server.runtime.core.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;

/**
 * Holds the resource connection factory registrations, keyed by connection type.
 */
public interface ResourceConnectionRuntimeManager {

    void registerResourceConnection(ResourceConnectionRegistration registration);

    void unregisterResourceConnection(ResourceConnectionType connectionType);

    ResourceConnectionRegistration getResourceConnectionRegistration(ResourceConnectionType type);
}
