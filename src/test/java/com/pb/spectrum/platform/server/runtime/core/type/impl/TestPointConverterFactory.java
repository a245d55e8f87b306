/*
 * Type converter factory that reports it can convert only from exactly TestPoint to exactly
 * String, and whose create returns one shared converter whatever arguments it gets.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterFactory;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/** A converter bean of the test types XML: converts an TestPoint to a String. */
public class TestPointConverterFactory implements TypeConverterFactory {
    /**
     * One empty converter shared by every create call, so callers can check identity against it.
     */
    static final TypeConverter CONVERTER = new TypeConverter() { };

    @Override
    public TypeConverter create(Class<?> from, Class<?> to, FailedTransformationAction action, Locale locale,
                                String defaultValue, Map<String, Serializable> options) {
        return CONVERTER;
    }

    @Override
    public boolean canConvert(Class from, Class to) {
        return from == TestPoint.class && to == String.class;
    }
}
