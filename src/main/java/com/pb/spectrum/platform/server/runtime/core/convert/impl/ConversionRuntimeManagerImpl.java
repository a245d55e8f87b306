/*
 * Keeps type converter factories in a list. For a from/to class pair it uses the first registered
 * factory whose canConvert accepts the pair, and both create forms and canConvert go through that
 * lookup. When several factories accept the same pair, registration order decides which one wins.
 * The list is copy-on-write, so a factory may be registered while another thread searches; a
 * search sees the list as it stood when the search began.
 */
package com.pb.spectrum.platform.server.runtime.core.convert.impl;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registered converter factories, asked in registration order for a from/to class pair. */
public class ConversionRuntimeManagerImpl implements ConversionRuntimeManager {

    private final List<TypeConverterFactory> factories = new CopyOnWriteArrayList<>();

    @Override
    public void register(TypeConverterFactory factory) {
        factories.add(factory);
    }

    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
        // Null action, locale, default value and options are handed straight to the factory, which
        // decides what null means.
        return create(fromTypeClass, toTypeClass, null, null, null, null);
    }

    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
                                Locale locale, String defaultValue, Map<String, Serializable> options)
            throws TypeConverterException {
        TypeConverterFactory factory = find(fromTypeClass, toTypeClass);
        if (factory == null) {
            // A pair that no factory accepts fails here instead of returning null, while
            // canConvert reports the same pair as false.
            throw new TypeConverterException("No converter from " + fromTypeClass + " to " + toTypeClass);
        }
        return factory.create(fromTypeClass, toTypeClass, action, locale, defaultValue, options);
    }

    @Override
    public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException {
        return find(fromClass, toClass) != null;
    }

    @Override
    public Map<String, Serializable> getConversionConfiguration() {
        return Collections.emptyMap();
    }

    private TypeConverterFactory find(Class<?> fromClass, Class<?> toClass) throws TypeConverterException {
        for (TypeConverterFactory factory : factories) {
            if (factory.canConvert(fromClass, toClass)) {
                return factory;
            }
        }
        return null;
    }
}
