package com.pb.spectrum.platform.server.runtime.core.component.resource;

/**
 * Marks a resource that is rebuilt on update; creating one under a taken name is an error.
 */
public interface UpdatableResource {
}
