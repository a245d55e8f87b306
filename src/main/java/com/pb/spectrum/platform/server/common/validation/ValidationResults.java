package com.pb.spectrum.platform.server.common.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The errors found by a validation; it succeeds when there are none. */
public class ValidationResults implements Serializable {

    private final List<ValidationError> errors = new ArrayList<>();

    public void addError(ValidationErrorType type, String name, String message) {
        errors.add(new ValidationError(type, name, message));
    }

    /**
     * Adds each message as an error of the given type for the stage label; a stage of a subflow is
     * named {@code dataflowLabel.label}.
     */
    public void mergeResults(ValidationErrorType type, String label, String dataflowLabel, List<String> messages) {
        String name = dataflowLabel == null || dataflowLabel.isEmpty() ? label : dataflowLabel + "." + label;
        for (String message : messages) {
            addError(type, name, message);
        }
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<ValidationError> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    /** One error: its type, the name of what it is about, and its message. */
    public static class ValidationError implements Serializable {

        private final ValidationErrorType type;
        private final String name;
        private final String message;

        ValidationError(ValidationErrorType type, String name, String message) {
            this.type = type;
            this.name = name;
            this.message = message;
        }

        public ValidationErrorType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getMessage() {
            return message;
        }
    }
}
