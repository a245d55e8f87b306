/*
 * Logs audit events per module and level; INFO is its only level.
 */
package com.pb.spectrum.api.audit.log;

public interface AuditLogger {
    enum Level {
        INFO
    }

    void log(String module, Level level, LogEvent event);
}
