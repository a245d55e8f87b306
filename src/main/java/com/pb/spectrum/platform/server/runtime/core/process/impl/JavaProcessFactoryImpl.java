package com.pb.spectrum.platform.server.runtime.core.process.impl;

import com.pb.spectrum.platform.server.runtime.core.process.JavaProcess;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessFactory;

import java.util.Properties;

/** Makes child JVMs of the JDK that jdkProperties name ({@code java.home}), by default this JVM's. */
public class JavaProcessFactoryImpl implements JavaProcessFactory {

    @Override
    public JavaProcess create(String id, String mainClass, Properties jdkProperties) {
        String javaHome = System.getProperty("java.home");
        if (jdkProperties != null) {
            javaHome = jdkProperties.getProperty("java.home", javaHome);
        }
        return new JavaProcessImpl(id, mainClass, javaHome);
    }
}
