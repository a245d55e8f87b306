/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.pb.spectrum.platform.server.runtime.api.microflow;

public class MicroFlowException extends Exception {
    private static final long serialVersionUID = 1L;
}
