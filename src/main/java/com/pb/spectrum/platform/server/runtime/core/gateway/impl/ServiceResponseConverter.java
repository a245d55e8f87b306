package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.message.Message;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * Turns a message of the legacy client protocol into a service response.
 */
public final class ServiceResponseConverter {

    private ServiceResponseConverter() {
    }

    public static ServiceResponse convert(Message message) {
        throw new UnsupportedOperationException("Not yet: Remote servers: a registered remote server's stages, services and report templates appear here, and service requests are forwarded to it");
    }
}
