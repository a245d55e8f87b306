package com.g1.dcg.platform.context;

/**
 * Manages the context resources of one resource name and product.
 */
public interface ContextResourceManager {
}
