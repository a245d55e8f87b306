package com.g1.cdq.util;

import java.util.Map;

import org.springframework.util.PropertyPlaceholderHelper;

/** Replaces ${name} placeholders; a placeholder with no value is left as it is. */
public final class VariableSubstitution {
    private static final PropertyPlaceholderHelper HELPER = new PropertyPlaceholderHelper("${", "}", null, true);

    private VariableSubstitution() {
    }

    /** The text with each placeholder replaced by that name's value in variables. */
    public static String substitute(String text, Map<?, ?> variables) {
        if (text == null) {
            return null;
        }
        return HELPER.replacePlaceholders(text, name -> valueOf(variables.get(name)));
    }

    /**
     * Replaces the placeholders in every string value of values, looking each name up first in
     * values itself, then in variables.
     */
    public static void substituteMapValues(Map<?, ?> variables, Map<Object, Object> values) {
        for (Map.Entry<Object, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof String) {
                entry.setValue(HELPER.replacePlaceholders((String) entry.getValue(), name -> {
                    String value = valueOf(values.get(name));
                    return value != null ? value : valueOf(variables.get(name));
                }));
            }
        }
    }

    private static String valueOf(Object value) {
        return value != null ? value.toString() : null;
    }
}
