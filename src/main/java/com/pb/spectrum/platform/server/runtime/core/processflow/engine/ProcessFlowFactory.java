package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import java.util.concurrent.ExecutorService;

/** Makes the process flows that ProcessFlowBuilder builds. */
public interface ProcessFlowFactory {
    void setExecutor(ExecutorService executor);
}
