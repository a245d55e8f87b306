/*
 * Makes converters between two value classes and tells whether such a pair can be converted.
 */
package com.g1.dcg.stage.type;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public interface TypeConverterFactory {
    /**
     * The action sets what the converter does with values it cannot convert.
     */
    TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
                         Locale locale, String defaultValue, Map<String, Serializable> options)
            throws TypeConverterException;

    /** True when a converter exists for the two classes. */
    boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException;
}
