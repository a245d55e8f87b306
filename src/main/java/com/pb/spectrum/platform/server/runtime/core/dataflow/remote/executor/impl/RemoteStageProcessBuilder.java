package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

/** Builds the process of a started remote stage; its output goes to the sender. */
public interface RemoteStageProcessBuilder {
    RemoteStageProcess createProcess(RemoteStageStartRequest startRequest, RemoteStageMessageSender sender);
}
