/*
 * Declares no methods, so it names a role but asks nothing of implementers.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

public interface ServiceRuntimePublisher {
}
