/*
 * Checked product resource failure that wraps either a cause or a message key with its parameters.
 */
package com.pb.spectrum.platform.server.runtime.api.resource;

import java.util.Map;

public class ProductResourceRuntimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProductResourceRuntimeException(Throwable cause) {
        super(cause);
    }

    /** A message key with the parameters it names. */
    public ProductResourceRuntimeException(String messageKey, Map<String, Object> params) {
        // The key and the map's string form are joined by a space, for example missing
        // {file=a.db}.
        super(messageKey + " " + params);
    }
}
