package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;

import java.util.concurrent.ExecutorService;

/** Makes process flows that run their activities on the given executor. */
public class ProcessFlowFactoryImpl implements ProcessFlowFactory {

    private ExecutorService executor;

    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }
}
