package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

/**
 * A stream side whose buffered data can be dropped; the output side of a session is given its
 * input side as one.
 */
public interface Clearable {

    /** Drops what is left of the current message, so the next read waits for a new one. */
    void clear();
}
