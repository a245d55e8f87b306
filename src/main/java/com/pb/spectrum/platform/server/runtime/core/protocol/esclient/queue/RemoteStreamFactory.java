/*
 * Connects to the agent recorded in a cache entry and returns that agent's end of the stream. Both
 * methods build a streaming service client from the entry's host, port and SSL flag and
 * authenticate it as the system before use. The input side fetches the stream by the entry id, and
 * the output side posts to it.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoteStreamFactory {

  private static final Logger logger = LoggerFactory.getLogger(RemoteStreamFactory.class);

  private StreamingServiceFactory streamingServiceFactory;

  RemoteStreamFactory(StreamingServiceFactory streamingServiceFactory) {
    this.streamingServiceFactory = streamingServiceFactory;
  }

  InputStream createInputStream(ESClientEntry entry) throws IOException {
    logger.debug("Creating remote input stream: {}", entry);

    AgentRuntimeIdentifier id = entry.getAgentIdentifier();
    StreamingService service = streamingServiceFactory
            .create(id.getHost(), id.getPort(), id.isSSL());

    // Authenticates before the request so the stream is fetched under the system identity.
    SecurityHelper.getInstance().authenticateAsSystem(service);
    logger.debug("Getting {}", service);
    return service.getStream(entry.getId()).getInputStream();
  }

  OutputStream createOutputStream(ESClientEntry entry) throws IOException {
    logger.debug("Creating remote output stream: {}", entry);

    AgentRuntimeIdentifier id = entry.getAgentIdentifier();
    StreamingService service = streamingServiceFactory
            .create(id.getHost(), id.getPort(), id.isSSL());
    SecurityHelper.getInstance().authenticateAsSystem(service);

    logger.debug("Posting {}", service);
    // Uses post where the input side uses get, with the same entry id as the stream name.
    return service.postStream(entry.getId()).getOutputStream();
  }

}
