package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;

/** Fails a job once a stage reports more malformed records than the maximum. */
public class MalformedRecordDataflowDecorator implements DataflowDecorator {
    private final int maximumMalformedRecords;

    public MalformedRecordDataflowDecorator(int maximumMalformedRecords) {
        this.maximumMalformedRecords = maximumMalformedRecords;
    }
}
