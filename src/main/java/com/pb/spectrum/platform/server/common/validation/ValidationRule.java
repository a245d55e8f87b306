/*
 * A check that returns the errors it finds in the given object.
 */
package com.pb.spectrum.platform.server.common.validation;

public interface ValidationRule {

    ValidationResults validate(Object object);
}
