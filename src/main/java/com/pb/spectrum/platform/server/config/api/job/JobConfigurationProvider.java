package com.pb.spectrum.platform.server.config.api.job;

/** Job settings of this server. */
public interface JobConfigurationProvider {

    /** How many malformed records a stage may report before its job fails. */
    int getMaximumMalformedRecords();
}
