/*
 * The message is built once from the given results, one entry per error in the form type,
 * bracketed name and message, e.g. "Validation failed: Stage [Sort] No field;".
 */
package com.pb.spectrum.platform.server.common.validation;

/** Thrown when a validation fails; its message lists the errors of the results. */
public class ValidationException extends Exception {

    public ValidationException(ValidationResults results) {
        super(describe(results));
    }

    /**
     * With no errors the message is just "Validation failed:".
     */
    private static String describe(ValidationResults results) {
        StringBuilder text = new StringBuilder("Validation failed:");
        for (ValidationResults.ValidationError error : results.getErrors()) {
            text.append(' ').append(error.getType()).append(" [").append(error.getName()).append("] ")
                    .append(error.getMessage()).append(';');
        }
        return text.toString();
    }
}
