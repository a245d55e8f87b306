/*
 * Carries the validation results that failed, so the code that catches it can read their errors.
 */
package com.g1.dcg.stage;

public class ValidationException extends Exception {
    private final ValidationResults results;

    public ValidationException(ValidationResults results) {
        this.results = results;
    }

    public ValidationResults getResults() {
        return results;
    }
}
