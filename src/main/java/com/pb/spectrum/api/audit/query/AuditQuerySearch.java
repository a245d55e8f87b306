package com.pb.spectrum.api.audit.query;

/**
 * Audit query service offered to CAR beans as {@code Platform.AuditQueryService}.
 */
public interface AuditQuerySearch {
}
