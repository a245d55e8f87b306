/*
 * Adapts a dataflow process to the exception handler contract. Each reported exception is
 * forwarded, with its source, to the process's fail method.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;

/** Fails its dataflow with the exception of a stage. */
public class DataflowExceptionHandler implements ExceptionHandler {
    private final DataflowProcess dataflow;

    public DataflowExceptionHandler(DataflowProcess dataflow) {
        this.dataflow = dataflow;
    }

    @Override
    public void handleException(String source, Throwable exception) {
        dataflow.fail(source, exception);
    }
}
