package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartResponse;

/** The side of a remote stage that runs it for another server. */
public interface RemoteStageRuntimeManager {
    RemoteStageStartResponse start(RemoteStageStartRequest startRequest) throws RemoteStageException;

    void cleanup(String requestId);
}
