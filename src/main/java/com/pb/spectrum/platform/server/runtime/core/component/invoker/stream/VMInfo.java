/*
 * A value object for the settings of a remote component process. It is filled by the six-argument
 * constructor and read through getters, and it has no setters. The no-argument constructor leaves
 * override false, both memory values 0 and the strings and maps null.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.util.Map;

/**
 * VM settings of a remote component process; they replace the module's files when override is on.
 */
public class VMInfo {

    private boolean override;
    private int minimumMemory;
    private int maximumMemory;
    private String vmargs;
    /**
     * The maps are stored by reference, so later changes the caller makes to them show through the
     * getters.
     */
    private Map<String, String> environmentVariables;
    private Map<String, String> javaProperties;

    public VMInfo() {
    }

    public VMInfo(boolean override, int minimumMemory, int maximumMemory, String vmargs,
            Map<String, String> environmentVariables, Map<String, String> javaProperties) {
        this.override = override;
        this.minimumMemory = minimumMemory;
        this.maximumMemory = maximumMemory;
        this.vmargs = vmargs;
        this.environmentVariables = environmentVariables;
        this.javaProperties = javaProperties;
    }

    public boolean isOverride() {
        return override;
    }

    public int getMinimumMemory() {
        return minimumMemory;
    }

    public int getMaximumMemory() {
        return maximumMemory;
    }

    public String getVmargs() {
        return vmargs;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public Map<String, String> getJavaProperties() {
        return javaProperties;
    }
}
