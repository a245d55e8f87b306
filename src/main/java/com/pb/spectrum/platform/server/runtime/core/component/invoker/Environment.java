/*
 * Mutable settings holder for launching a component process; each setter stores the reference it
 * is given, without checking or copying it.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.pb.spectrum.platform.server.common.ClassPath;

import java.util.Properties;

/**
 * What a spawned component process gets: class path, system properties, environment variables
 * and working directory.
 */
public class Environment {

    /**
     * Created once and never replaced, so the class path is always present; the two Properties and
     * the working directory stay null until they are set.
     */
    private final ClassPath classPath = new ClassPath();
    private Properties properties;
    private Properties variables;
    private String workingDirectory;

    public ClassPath getClassPath() {
        return classPath;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getVariables() {
        return variables;
    }

    public void setVariables(Properties variables) {
        this.variables = variables;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }
}
