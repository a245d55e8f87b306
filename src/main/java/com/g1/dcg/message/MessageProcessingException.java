/*
 * Checked failure raised while processing a message, carrying either a message text or a cause.
 */
package com.g1.dcg.message;

public class MessageProcessingException extends Exception {

    public MessageProcessingException(String message) {
        super(message);
    }

    public MessageProcessingException(Throwable cause) {
        super(cause);
    }
}
