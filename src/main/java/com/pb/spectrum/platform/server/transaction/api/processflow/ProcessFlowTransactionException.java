/*
 * Checked exception with only the implicit no-argument constructor.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

public class ProcessFlowTransactionException extends Exception {
    private static final long serialVersionUID = 1L;
}
