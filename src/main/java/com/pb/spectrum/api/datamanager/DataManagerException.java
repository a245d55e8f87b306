/*
 * A data manager failure described by a message.
 */
package com.pb.spectrum.api.datamanager;

public class DataManagerException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataManagerException(String message) {
        super(message);
    }
}
