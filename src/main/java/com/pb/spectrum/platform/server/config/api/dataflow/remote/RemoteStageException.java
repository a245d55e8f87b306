package com.pb.spectrum.platform.server.config.api.dataflow.remote;

import com.g1.dcg.stage.StageException;

/** A failure while starting or running a stage on a remote server; the remote stage fails with it. */
public class RemoteStageException extends StageException {

    private static final long serialVersionUID = 1L;

    public RemoteStageException(String message) {
        super(message);
    }

    public RemoteStageException(Throwable cause) {
        super(cause);
    }
}
