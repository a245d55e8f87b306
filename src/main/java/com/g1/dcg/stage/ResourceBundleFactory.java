/*
 * Makes bundles by type and name, and throws when bundles are not supported.
 */
package com.g1.dcg.stage;

public interface ResourceBundleFactory {
    ResourceBundle create(String bundleType, String bundleName) throws ResourceBundlesNotSupportedException;
}
