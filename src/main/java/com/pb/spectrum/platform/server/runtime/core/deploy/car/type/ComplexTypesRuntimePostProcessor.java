package com.pb.spectrum.platform.server.runtime.core.deploy.car.type;

import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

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
}
