package com.pb.spectrum.platform.server.runtime.core.license;

/**
 * How a dataflow process runs: a real-time service request or an inspection (preview) run.
 */
public enum RunMode {
    REALTIME,
    INSPECTION
}
