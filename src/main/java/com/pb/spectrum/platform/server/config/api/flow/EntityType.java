package com.pb.spectrum.platform.server.config.api.flow;

/** The kinds of exposed entity. */
public enum EntityType {
    Dataflow,
    ProcessFlow
}
