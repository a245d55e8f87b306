package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

/** An input port of a remote stage process, fed from the request stream. */
public interface RemoteStageInput {
    void close();
}
