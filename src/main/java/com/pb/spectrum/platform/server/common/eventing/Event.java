package com.pb.spectrum.platform.server.common.eventing;

/** Marker of what the runtime publisher dispatches. */
public interface Event {
}
