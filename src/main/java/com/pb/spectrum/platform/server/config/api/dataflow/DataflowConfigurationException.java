/*
 * Checked exception for a dataflow that cannot be read or exported, carrying only a message.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

public class DataflowConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataflowConfigurationException(String message) {
        super(message);
    }
}
