/*
 * Checked SpectrumException for stage runtime failures; it carries only a message.
 */
package com.pb.spectrum.platform.server.runtime.api.stage;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class StageRuntimeException extends SpectrumException {
    private static final long serialVersionUID = 1L;

    public StageRuntimeException(String message) {
        super(message);
    }
}
