package com.pb.spectrum.api.fileserver;

/**
 * Connection to one file of a file server.
 */
public interface StreamConnection {
}
