package com.pb.spectrum.platform.server.config.api.processflow;

/** Names an activity that process flows can use. */
public interface ActivityMetadata {

    String getName();

    String getType();
}
