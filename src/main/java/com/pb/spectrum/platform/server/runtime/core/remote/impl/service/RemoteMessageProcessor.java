package com.pb.spectrum.platform.server.runtime.core.remote.impl.service;

import com.g1.dcg.client.Server;
import com.g1.dcg.client.Service;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.ServiceRequestConverter;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.ServiceResponseConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DESCRIPTION:
 * <p/>
 * Message Processor to send Messages to other FrameworkServers
 *
 */
public class RemoteMessageProcessor implements ServiceGateway {

    private static final Log log = LogFactory.getLog(RemoteMessageProcessor.class);
    private static final String ROUTING_PATH_PROPERTY   = "routing.path";

    private RemoteServer remoteServer;
    private String account;
    private String password;
    private String localId;

    /**
     * Instantiates a RemoteMessageProcessor with a Given RemoteServer
     *
     * @param remoteServer a RemoteServer
     */
    public RemoteMessageProcessor(RemoteServer remoteServer)
    {
        setRemoteServer(remoteServer);
    }

    /**
     * Instantiates a RemoteMessageProcessor with a RemoteServer and an account
     *
     * @param remoteServer a RemoteServer
     * @param account      a String representing an account name
     * @param password     a String representing an account password
     */
    public RemoteMessageProcessor(RemoteServer remoteServer, String account, String password)
    {
        // The explicit account and password replace the ones setRemoteServer copied from the
        // server.
        this(remoteServer);
        this.account = account;
        this.password = password;
    }

    public void setRemoteServer(RemoteServer rs)
    {
        remoteServer = rs;
        // Calling this later resets account and password to the server's values, discarding any
        // given to the constructor.
        account = rs.getUsername();
        password = rs.getPassword();
        localId = rs.getHost() + ":" + rs.getPort();
    }

    @Override
    public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
        try {
            Message input = ServiceRequestConverter.convert(request);
            // A MessageProcessingException from routing or the remote call is rethrown as a
            // ServiceGatewayException.
            Message output = process(input);
            return ServiceResponseConverter.convert(output);
        } catch(MessageProcessingException e) {
            throw new ServiceGatewayException(e);
        }
    }

    /**
     * Whether the request has already been routed through a server
     *
     * @param request a ServiceRequest
     * @return true if the request context has a routing path
     */
    public static boolean isRemoteRequest(ServiceRequest request) {
        // Only presence is checked, so a request counts as remote once any routing path, even an
        // empty one, is in its context.
        return request.getContext().get(ROUTING_PATH_PROPERTY) != null;
    }

    /**
     * Process a Message bound for a Remote Framework Server
     *
     * @param inMsg a Message
     * @return a Message
     * @throws MessageProcessingException if something goes wrong during Message processing
     */
    private Message process(Message inMsg) throws MessageProcessingException
    {
        String routingPath = inMsg.getContext(ROUTING_PATH_PROPERTY, "");
        // A message whose routing path already holds this host:port has passed through here before
        // and is refused instead of looping.
        if (("  " + routingPath + "  ").contains("  " + localId + "  "))
        {
            throw new MessageProcessingException("Circular service routing detected.  Server [" + localId + "] has already been in " +
                    "the routing path [" + routingPath + "]");
        }

        // Entries are separated by two spaces, e.g. "" becomes "srv1:8080  ".
        routingPath += localId + "  ";
        inMsg.putContext(ROUTING_PATH_PROPERTY, routingPath);

        String serviceName = inMsg.getContext("service.name");

        Server server = new Server();
        // SOCKET is the default; HTTPS is used only for secure servers, and only then is the port
        // passed.
        String connectionType = "SOCKET";

        try
        {
            if (remoteServer.isSecure())
            {
                connectionType = "HTTPS";
                server.setConnectionProperty("url.port", String.valueOf(remoteServer.getPort()));
            }
            server.setConnectionProperty("connection.type", connectionType);
            // The configured timeout is multiplied by 1000, e.g. 30 becomes "30000".
            server.setConnectionProperty("timeout", String.valueOf(1000 * remoteServer.getConnectionTimeout()));
            server.setConnectionProperty("url.host", remoteServer.getHost());

            // With no account, the caller's credentials from the message context are used;
            // otherwise the configured account always wins.
            if (account == null)
            {
                server.setConnectionProperty("account.ID", inMsg.getContext("account.id"));
                server.setConnectionProperty("account.password", inMsg.getContext("account.password"));
            }
            else
            {
                server.setConnectionProperty("account.ID", account);
                server.setConnectionProperty("account.password", password);
            }

            if (log.isDebugEnabled())
            {
                log.debug("Routing Message to Hosted Server: " + this + " service=" + serviceName);
            }

            server.connect();

            Service remoteService = server.getService(serviceName);
            return remoteService.process(inMsg);

        } catch (Exception e)
        {
            // Any failure, including connect, is wrapped; the finally block still disconnects.
            throw new MessageProcessingException(e);

        } finally
        {
            // close connection to ensure sockets are not left open
            server.disconnect();
        }
    }

}
