package com.pb.spectrum.api.metadata.connection;

/**
 * Extension of a resource connection factory, registered by name.
 */
public interface ResourceConnectionFactoryExtension {
}
