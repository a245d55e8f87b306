/*
 * Supplies the ServerDefinition that stands for the local server.
 */
package com.pb.spectrum.platform.server.common.remote;

public interface LocalServerProvider {

    ServerDefinition getLocalServer();
}
