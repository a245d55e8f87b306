package com.pb.spectrum.platform.server.common.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * The logging filter of spawned remote-component JVMs (a {@code <filter>} of an appender in their
 * logback configuration): drops events below its level (INFO unless configured), so a component's
 * debug output does not flood the server's log.
 */
public class LogbackFilter extends Filter<ILoggingEvent> {

    private Level level = Level.INFO;

    public void setLevel(String level) {
        this.level = Level.toLevel(level, Level.INFO);
    }

    @Override
    public FilterReply decide(ILoggingEvent event) {
        return event.getLevel().isGreaterOrEqual(level) ? FilterReply.NEUTRAL : FilterReply.DENY;
    }
}
