package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.message.Message;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;

/**
 * Turns a service request into a message of the legacy client protocol.
 */
public final class ServiceRequestConverter {

    private ServiceRequestConverter() {
    }

    public static Message convert(ServiceRequest request) {
        throw new UnsupportedOperationException("Not yet: Remote servers: a registered remote server's stages, services and report templates appear here, and service requests are forwarded to it");
    }
}
