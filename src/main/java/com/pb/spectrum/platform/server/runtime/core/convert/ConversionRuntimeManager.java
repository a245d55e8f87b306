package com.pb.spectrum.platform.server.runtime.core.convert;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/** Holds the registered converters and creates them by from and to class. */
public interface ConversionRuntimeManager {
    TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException;

    TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
                         Locale locale, String defaultValue, Map<String, Serializable> options)
            throws TypeConverterException;

    boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException;

    Map<String, Serializable> getConversionConfiguration();
}
