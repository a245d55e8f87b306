/*
 * Checked exception with only a message; JobTransactionProviderImpl throws it for unknown job ids.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

public class JobTransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobTransactionException(String message) {
        super(message);
    }
}
