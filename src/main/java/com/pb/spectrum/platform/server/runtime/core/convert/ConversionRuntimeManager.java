package com.pb.spectrum.platform.server.runtime.core.convert;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/** Holds the registered converters and creates them by from and to class. */
public interface ConversionRuntimeManager {
    /** Called by the converter post-processor for each converter factory bean. */
    void register(TypeConverterFactory factory);

    TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException;

    TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
                         Locale locale, String defaultValue, Map<String, Serializable> options)
            throws TypeConverterException;

    boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException;

    Map<String, Serializable> getConversionConfiguration();
}
