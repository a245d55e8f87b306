/*
 * A resource connection whose test method reports whether the connection works.
 */
package com.pb.spectrum.api.metadata.connection;

public interface ResourceConnection {
    boolean test() throws ResourceConnectionException;
}
