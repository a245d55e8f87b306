/*
 * A runnable process flow with an id that stop or abort can end early.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

/** A running process flow. */
public interface ProcessFlow extends Runnable {
    String getProcessId();

    void stop(String user);

    void abort(String reason);
}
