package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose execution is written to the audit log.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
    String module();

    AuditLogger.Level level();

    String event();

    boolean exceptionConvertsToError();

    /** Expression naming the audited object, e.g. {@code #name}. */
    String objectId();

    String objectType();
}
