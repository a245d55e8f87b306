package com.pb.spectrum.platform.server.runtime.core.process;

import java.util.Properties;

public interface JavaProcessFactory {

    /**
     * Creates a process running the main class; jdkProperties, when not null, choose the JDK.
     */
    JavaProcess create(String id, String mainClass, Properties jdkProperties);
}
