/*
 * One name and value pair that can appear only inside another annotation's array, since its target
 * list is empty.
 */
package com.g1.dcg.stage.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ExposureSetting {
    String name();

    String value();
}
