/*
 * Hands each converter factory bean to the shared conversion runtime as soon as the container has
 * initialized it, and leaves every bean, converter or not, in the context unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.converter;

import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers converter beans with the conversion runtime.
 */
public class TypeConverterFactoryPostProcessor implements BeanPostProcessor {

    private final ConversionRuntimeManager conversionRuntimeManager;

    public TypeConverterFactoryPostProcessor(ConversionRuntimeManager conversionRuntimeManager) {
        this.conversionRuntimeManager = conversionRuntimeManager;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Beans of any other type pass through without registration.
        if (bean instanceof TypeConverterFactory) {
            conversionRuntimeManager.register((TypeConverterFactory) bean);
        }
        return bean;
    }
}
