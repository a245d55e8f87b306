package com.g1.dcg.client;

import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

/**
 * A service of a server of the legacy message protocol.
 */
public interface Service {

    Message process(Message message) throws MessageProcessingException;
}
