/*
 * Checked error that building a service configuration from a stage may throw.
 */
package com.pb.spectrum.platform.server.config.api.service;

public class ServiceConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;
}
