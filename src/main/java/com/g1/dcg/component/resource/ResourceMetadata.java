/*
 * Describes resources by the module that owns them and a display name.
 */
package com.g1.dcg.component.resource;

public interface ResourceMetadata {

    String getModuleName();

    String getDisplayName();
}
