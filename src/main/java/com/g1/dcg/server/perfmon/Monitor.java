package com.g1.dcg.server.perfmon;

/**
 * A started performance measurement.
 */
public interface Monitor {

    void stop();
}
