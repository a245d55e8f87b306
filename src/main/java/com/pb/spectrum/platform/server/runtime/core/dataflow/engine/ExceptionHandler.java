/*
 * Declares a callback that receives an exception along with a string naming its source.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface ExceptionHandler {
    void handleException(String source, Throwable exception);
}
