/*
 * Holds the job settings that are set at start-up.
 */
package com.pb.spectrum.platform.server.config.api.job.impl;

import com.pb.spectrum.platform.server.config.api.job.JobConfigurationProvider;

/** Job settings of this server, set by the start. */
public class JobConfigurationProviderImpl implements JobConfigurationProvider {
    /**
     * Stays 0 until the setter is called.
     */
    private int maximumMalformedRecords;

    public void setMaximumMalformedRecords(int maximumMalformedRecords) {
        this.maximumMalformedRecords = maximumMalformedRecords;
    }

    @Override
    public int getMaximumMalformedRecords() {
        return maximumMalformedRecords;
    }
}
