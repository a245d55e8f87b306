package com.pb.spectrum.platform.server.runtime.core.service;

/**
 * A service listener could not expose, withdraw or validate a service.
 */
public class ServiceExposureException extends Exception {

    private static final long serialVersionUID = 1L;
}
