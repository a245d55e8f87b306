package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

/** The id shared by a remote stage's start request, its streams and its cleanup. */
public final class CorrelationIdFactory {

    public static String create(String flowId, String stageId) {
        return flowId + "-" + stageId;
    }
}
