package com.pb.spectrum.platform.server.common.deploy.car.component;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.util.Map;

/** A stage that a CAR descriptor declares. */
public class DeployedStageSpecification {

    private String classname;
    private String componentName;
    private StageMetadata metadata;
    /** Property name to the name of the bean injected into it. */
    private Map<String, String> dependencies;

    public String getClassname() {
        return classname;
    }

    public String getComponentName() {
        return componentName;
    }

    /** A component stage is a bean that the CAR's own context declares under its component name. */
    public boolean isComponentStage() {
        return componentName != null && !componentName.isEmpty();
    }

    public StageMetadata getMetadata() {
        return metadata;
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }
}
