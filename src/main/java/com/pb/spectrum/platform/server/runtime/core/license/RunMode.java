package com.pb.spectrum.platform.server.runtime.core.license;

/**
 * How a dataflow process runs: a real-time service request, an inspection (preview) run, or a batch job.
 */
public enum RunMode {
    REALTIME,
    INSPECTION,
    BATCH
}
