package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import java.io.Serializable;

/** A message on the request or response stream of a remote stage. */
public interface RemoteStageMessage extends Serializable {
}
