/*
 * Makes a streaming service bound to one server's host, port and scheme.
 */
package com.pb.spectrum.platform.server.common.streaming;

public interface StreamingServiceFactory {

    StreamingService create(String host, int port, boolean secure);
}
