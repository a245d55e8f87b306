package com.pb.spectrum.platform.server.config.api.processflow;

/** An activity registered for process flows. */
public interface ActivityRegistration {

    ActivityMetadata getMetadata();
}
