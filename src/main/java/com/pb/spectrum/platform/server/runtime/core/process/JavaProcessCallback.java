package com.pb.spectrum.platform.server.runtime.core.process;

/**
 * Told when a {@link JavaProcess} ends.
 */
public interface JavaProcessCallback {

    void processEnded(String id, int exitCode);
}
