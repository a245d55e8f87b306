package com.pb.spectrum.platform.server.common.audit.core;

import com.pb.spectrum.api.audit.log.AuditLogger;

/** Gives each module (a CAR's name) its audit logger factory. */
public interface AuditLogManager {

    AuditLoggerFactory getLoggerFactory(String name);

    interface AuditLoggerFactory {

        AuditLogger getLogger(String name);
    }
}
