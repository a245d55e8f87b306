package com.pb.spectrum.platform.server.runtime.api.processflow.event;

public interface ActivityEvent {
}
