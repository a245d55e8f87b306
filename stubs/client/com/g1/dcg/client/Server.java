package com.g1.dcg.client;

import com.caucho.hessian.client.HessianProxyFactory;
import com.g1.dcg.message.MessageProcessingException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.ServiceRequestConverter;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.ServiceResponseConverter;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the legacy client library: a connection to a server of the legacy message protocol. Whatever the connection type, it carries each message over plain HTTP to
 * the service gateway that the server exports on {@code url.host} and {@code url.port} (when no port is given, the
 * {@code g1.legacy.client.port} system property, else 8080), signed in with {@code account.ID} and
 * {@code account.password}; {@code timeout} is in milliseconds.
 */
public class Server {

    private final Map<String, String> properties = new HashMap<>();
    private ServiceGateway gateway;

    public void setConnectionProperty(String name, String value) {
        properties.put(name, value);
    }

    public void connect() {
        HessianProxyFactory factory = new HessianProxyFactory();
        factory.setUser(properties.get("account.ID"));
        factory.setPassword(properties.get("account.password"));
        if (properties.get("timeout") != null) {
            factory.setConnectTimeout(Long.parseLong(properties.get("timeout")));
        }
        factory.getSerializerFactory().setAllowNonSerializable(true);
        String port = properties.getOrDefault("url.port", String.valueOf(Integer.getInteger("g1.legacy.client.port", 8080)));
        String url = "http://" + properties.get("url.host") + ":" + port + "/remoting/ServiceGateway";
        try {
            gateway = (ServiceGateway) factory.create(ServiceGateway.class, url, ServiceGateway.class.getClassLoader());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Service getService(String serviceName) {
        ServiceGateway connected = gateway;
        if (connected == null) {
            throw new IllegalStateException("Not connected");
        }
        return message -> {
            message.putContext("service.name", serviceName);
            try {
                return ServiceResponseConverter.toMessage(connected.process(ServiceRequestConverter.toServiceRequest(message)));
            } catch (ServiceGatewayException e) {
                throw new MessageProcessingException(e);
            }
        };
    }

    public void disconnect() {
        gateway = null;
    }
}
