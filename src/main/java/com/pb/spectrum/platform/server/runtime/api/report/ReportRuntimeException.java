/*
 * Report runtime failure extending SpectrumException, built from either a message or a wrapped
 * cause.
 */
package com.pb.spectrum.platform.server.runtime.api.report;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class ReportRuntimeException extends SpectrumException {
    private static final long serialVersionUID = 1L;

    public ReportRuntimeException(String message) {
        super(message);
    }

    public ReportRuntimeException(Throwable cause) {
        super(cause);
    }
}
