package com.g1.dcg.component.resource;

/**
 * Metadata of resources that are application contexts built from a named Spring XML resource.
 */
public interface ApplicationContextResourceMetadata extends ResourceMetadata {

    String getResourceName();
}
