/*
 * Checked failure of resource lookup or listing, with a message or a cause.
 */
package com.g1.dcg.component.resource;

public class ResourceException extends Exception {

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(Throwable cause) {
        super(cause);
    }
}
