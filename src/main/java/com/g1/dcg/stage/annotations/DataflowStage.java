package com.g1.dcg.stage.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a Stage class and describes how it is registered. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataflowStage {
    String name() default "";

    String version() default "";

    boolean isPalette() default true;

    boolean isService() default false;

    boolean isPassthrough() default false;

    boolean isReportable() default false;

    boolean remotable() default false;

    String licenseModule() default "";

    boolean allowDynamicInputPorts() default false;

    boolean allowDynamicOutputPorts() default false;

    /** Class path resource of the stage interface XML; empty means "ClassName.xml" beside the class. */
    String stageInterface() default "";

    /** Class path resource of the exposure settings XML; empty means "ClassName-exposure.xml". */
    String serviceExposureSettings() default "";

    ExposureSetting[] exposureSettings() default {};

    String[] tables() default {};

    Class<?> settingsClass() default DEFAULT_CLASS.class;

    /** The settingsClass default: the stage has no settings class. */
    final class DEFAULT_CLASS {
        private DEFAULT_CLASS() {
        }
    }
}
