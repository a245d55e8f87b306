/*
 * Product resource publisher type declaring no methods of its own.
 */
package com.pb.spectrum.platform.server.runtime.api.resource;

public interface ProductResourceRuntimePublisher {
}
