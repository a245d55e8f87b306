/*
 * Checked exception with only the default constructor, so it has no message or cause.
 */
package com.pb.spectrum.platform.server.runtime.api.type;

public class TypeRuntimeException extends Exception {
    private static final long serialVersionUID = 1L;
}
