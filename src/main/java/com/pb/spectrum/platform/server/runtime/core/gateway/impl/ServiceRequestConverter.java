package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.message.Message;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;

import java.util.Map;

/**
 * Turns a service request into a message of the legacy client protocol and back: the service name goes under
 * {@code service.name}, each option under {@code option.<name>}, the context as it is, and the rows with their columns.
 */
public final class ServiceRequestConverter {

    static final String SERVICE_NAME = "service.name";
    private static final String OPTION = "option.";

    private ServiceRequestConverter() {
    }

    public static Message convert(ServiceRequest request) {
        Message message = new Message();
        message.getContext().putAll(request.getContext());
        request.getOptions().forEach((name, value) -> message.putContext(OPTION + name, value));
        message.putContext(SERVICE_NAME, request.getServiceName());
        message.getDataMaps().addAll(request.getDataMaps());
        message.getColumnNames().addAll(request.getColumnNames());
        return message;
    }

    public static ServiceRequest toServiceRequest(Message message) {
        ServiceRequest request = new ServiceRequest();
        for (Map.Entry<String, String> entry : message.getContext().entrySet()) {
            if (entry.getKey().startsWith(OPTION)) {
                request.setOption(entry.getKey().substring(OPTION.length()), entry.getValue());
            } else if (!SERVICE_NAME.equals(entry.getKey())) {
                request.setContext(entry.getKey(), entry.getValue());
            }
        }
        request.setServiceName(message.getContext(SERVICE_NAME));
        request.getDataMaps().addAll(message.getDataMaps());
        request.getColumnNames().addAll(message.getColumnNames());
        return request;
    }
}
