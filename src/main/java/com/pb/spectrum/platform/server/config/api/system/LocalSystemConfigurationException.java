/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.pb.spectrum.platform.server.config.api.system;

public class LocalSystemConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LocalSystemConfigurationException(String message) {
        super(message);
    }
}
