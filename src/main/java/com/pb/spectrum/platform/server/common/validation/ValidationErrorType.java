package com.pb.spectrum.platform.server.common.validation;

/** What a validation error is about. */
public enum ValidationErrorType {
    Stage,
    Report
}
