package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

/** Thrown to a stage that reads or writes after its dataflow was aborted. */
public class AbortedException extends RuntimeException {
}
