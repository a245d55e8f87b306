package com.pb.spectrum.platform.server.runtime.core.dataflow;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ClientStreamConsumerVisitor;

/**
 * Builds the processes that run dataflows.
 */
public interface DataflowRuntimeManager {

    /** A dataflow process built by this manager. */
    interface DataflowProcess {
        void accept(ClientStreamConsumerVisitor visitor);
    }

    /** Adds something to a dataflow process before it runs (interfaces for its stages, listeners). */
    interface DataflowDecorator {
    }
}
