/*
 * A scheduling failure with no message or cause of its own.
 */
package com.pb.spectrum.api.scheduling;

public class ScheduleException extends Exception {
    private static final long serialVersionUID = 1L;
}
