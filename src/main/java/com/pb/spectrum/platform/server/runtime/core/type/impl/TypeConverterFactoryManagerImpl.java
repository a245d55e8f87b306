package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Converter factory that will delegate to the conversion runtime manager to create the converter for the
 * specified from and to class types with the specified options.
 */
public class TypeConverterFactoryManagerImpl implements TypeConverterFactory {
    private ConversionRuntimeManager conversionRuntimeManager;

    public void setConversionRuntimeManager(ConversionRuntimeManager runtimeManager) {
        this.conversionRuntimeManager = runtimeManager;
    }

    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
        // Passes null for the failed-transformation action, locale, default value and options. How
        // those nulls are treated is decided by the conversion runtime manager.
        return create(fromTypeClass, toTypeClass, null, null, null, null);
    }

    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction failedTransformationAction, Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException {
        // Pure delegation. The conversion runtime manager must be injected before any call, or
        // this fails with NullPointerException.
        return conversionRuntimeManager.create(fromTypeClass, toTypeClass, failedTransformationAction, locale, defaultValue, options);
    }

    // this method is not saying whether the type can be converted without error - only convertible if a converter exists for specified types
    @Override
    public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException {
        return conversionRuntimeManager.canConvert(fromClass, toClass);
    }
}
