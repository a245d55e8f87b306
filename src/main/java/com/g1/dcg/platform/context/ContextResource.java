package com.g1.dcg.platform.context;

public interface ContextResource {

    /** The bean of that name in the resource's context. */
    Object getResource(String name);

    /**
     * Marks the resource removed and closes it.
     */
    void remove();
}
