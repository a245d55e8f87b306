package com.g1.dcg.client;

import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

/**
 * Stand-in for the legacy client library (see {@link Server}): a service of a server of the legacy message protocol.
 */
public interface Service {

    Message process(Message message) throws MessageProcessingException;
}
