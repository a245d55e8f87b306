package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

/**
 * The pool of dataflow processes of one service.
 */
public interface ServicePool {

    Object borrowObject() throws Exception;

    void returnObject(Object process) throws Exception;

    /** Drops the idle processes, so later requests get processes of the current service. */
    void clear();
}
