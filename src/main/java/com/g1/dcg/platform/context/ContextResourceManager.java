package com.g1.dcg.platform.context;

import java.io.Serializable;
import java.util.Map;

/**
 * Manages the context resources of one resource name and product.
 */
public interface ContextResourceManager {

    /** Builds the named context resource from the resource XML, with the given beans added. */
    ContextResource create(String name, Map<String, Serializable> beans);

    void remove(String name);
}
