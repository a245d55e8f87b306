/*
 * Checked error for product resource store operations, with a message naming the resource that
 * already exists or is missing.
 */
package com.pb.spectrum.platform.server.config.api.resource;

public class ProductResourceConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductResourceConfigurationException(String message) {
        super(message);
    }
}
