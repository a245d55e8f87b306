package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.message.Message;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * Turns a message of the legacy client protocol into a service response and back: the service name under
 * {@code service.name}, the rest of the context as it is, and the rows.
 */
public final class ServiceResponseConverter {

    private ServiceResponseConverter() {
    }

    public static ServiceResponse convert(Message message) {
        ServiceResponse response = new ServiceResponse();
        message.getContext().forEach((name, value) -> {
            if (!ServiceRequestConverter.SERVICE_NAME.equals(name)) {
                response.setContext(name, value);
            }
        });
        response.setServiceName(message.getContext(ServiceRequestConverter.SERVICE_NAME));
        message.getDataMaps().forEach(response::addDataMap);
        return response;
    }

    public static Message toMessage(ServiceResponse response) {
        Message message = new Message();
        message.getContext().putAll(response.getContext());
        message.putContext(ServiceRequestConverter.SERVICE_NAME, response.getServiceName());
        message.getDataMaps().addAll(response.getDataMaps());
        return message;
    }
}
