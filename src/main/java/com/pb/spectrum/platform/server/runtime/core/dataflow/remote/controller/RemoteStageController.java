/*
 * Contract for running one remote stage exchange to completion, failing with RemoteStageException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

public interface RemoteStageController {
    public void execute() throws RemoteStageException;
}
