package com.pb.spectrum.platform.server.runtime.core.deploy.car.converter;

import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers converter beans with the conversion runtime.
 */
public class TypeConverterFactoryPostProcessor implements BeanPostProcessor {

    private final ConversionRuntimeManager conversionRuntimeManager;

    public TypeConverterFactoryPostProcessor(ConversionRuntimeManager conversionRuntimeManager) {
        this.conversionRuntimeManager = conversionRuntimeManager;
    }
}
