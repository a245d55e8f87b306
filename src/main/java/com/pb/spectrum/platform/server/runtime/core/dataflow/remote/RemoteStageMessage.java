package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

/** A message on the request or response stream of a remote stage. */
public interface RemoteStageMessage {
}
