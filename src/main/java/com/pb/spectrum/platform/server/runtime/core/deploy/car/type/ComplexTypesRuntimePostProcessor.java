/*
 * Registers each type definition bean with the type runtime. A definition of the
 * TypeDefinitionImpl class is first resolved against the CAR's class loader, while any other
 * TypeDefinition goes in unresolved. Every bean stays in the context unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.type;

import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.impl.TypeDefinitionImpl;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers type definition beans with the type runtime, their classes resolved through the
 * given class loader.
 */
public class ComplexTypesRuntimePostProcessor implements BeanPostProcessor {

    private final TypeRuntimeManager typeRuntimeManager;
    private final ClassLoader classLoader;

    public ComplexTypesRuntimePostProcessor(TypeRuntimeManager typeRuntimeManager, ClassLoader classLoader) {
        this.typeRuntimeManager = typeRuntimeManager;
        this.classLoader = classLoader;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof TypeDefinition) {
            try {
                // Resolution comes before registration, so a class the loader cannot find keeps
                // the type out of the runtime.
                if (bean instanceof TypeDefinitionImpl) {
                    ((TypeDefinitionImpl) bean).resolve(classLoader);
                }
                typeRuntimeManager.register((TypeDefinition) bean);
            } catch (ClassNotFoundException | TypeRuntimeException e) {
                // A missing class and a rejected registration both end the bean's initialization,
                // with the bean name in the message.
                throw new BeanInitializationException("Unable to register type " + beanName, e);
            }
        }
        return bean;
    }
}
