/*
 * One object acts as factory manager and audit logger: each factory it hands out prefixes the
 * module with the CAR name and forwards to log.
 */
package com.pb.spectrum.platform.server.common.audit.core.impl;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.platform.server.common.audit.core.AuditLogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Audit entries go to the server log, under the logger "audit". */
public class AuditLogManagerImpl implements AuditLogManager, AuditLogger, AuditQuerySearch {

    private static final Logger logger = LoggerFactory.getLogger("audit");

    @Override
    public AuditLoggerFactory getLoggerFactory(String name) {
        // The requested logger name is ignored; module "Search" under CAR "geo" is logged as
        // "geo/Search".
        return loggerName -> (module, level, event) -> log(name + "/" + module, level, event);
    }

    @Override
    public void log(String module, Level level, LogEvent event) {
        // Every level goes out at info, as text only.
        logger.info("[{}] {} {}", module, level, event);
    }
}
