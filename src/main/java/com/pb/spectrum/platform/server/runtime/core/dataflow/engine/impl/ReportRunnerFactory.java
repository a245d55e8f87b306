package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

/** Generates a job's reports when the job reaches reporting. */
public interface ReportRunnerFactory {
}
