/*
 * Report publisher type with an empty body and no declared operations.
 */
package com.pb.spectrum.platform.server.runtime.api.report;

public interface ReportRuntimePublisher {
}
