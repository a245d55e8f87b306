/*
 * A stage failure that carries either a message or the exception that caused it.
 */
package com.g1.dcg.stage;

public class StageException extends Exception {
    public StageException(String message) {
        super(message);
    }

    public StageException(Throwable cause) {
        super(cause);
    }
}
