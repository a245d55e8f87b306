/*
 * Builds a resource manager for the resources that the given metadata describes.
 */
package com.g1.dcg.component.resource;

public interface ResourceManagerFactory {

    ResourceManager create(ResourceMetadata metadata);
}
