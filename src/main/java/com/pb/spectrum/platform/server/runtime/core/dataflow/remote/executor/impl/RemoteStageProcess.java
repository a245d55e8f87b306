package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import java.util.List;

/** A stage run here for another server. */
public interface RemoteStageProcess {
    List<RemoteStageInput> getInputs();

    void execute();
}
