package com.g1.dcg.platform.context;

public interface ContextResource {

    /**
     * Marks the resource removed and closes it.
     */
    void remove();
}
