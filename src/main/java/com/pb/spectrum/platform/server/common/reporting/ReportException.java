/*
 * Failure from building report specifications, templates or reports, carrying a message only.
 */
package com.pb.spectrum.platform.server.common.reporting;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class ReportException extends SpectrumException {

    public ReportException(String message) {
        super(message);
    }
}
