/*
 * Collects validation error messages in the order they are added, and merges other results on
 * request.
 */
package com.g1.dcg.stage;

import java.util.ArrayList;
import java.util.List;

public class ValidationResults {
    private final List<String> errors = new ArrayList<>();

    public void addError(String error) {
        errors.add(error);
    }

    /**
     * Null is ignored; the other's errors are appended after this one's.
     */
    public void mergeResults(ValidationResults other) {
        if (other != null) {
            errors.addAll(other.errors);
        }
    }

    public String[] getErrors() {
        return errors.toArray(new String[0]);
    }
}
