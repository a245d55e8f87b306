/*
 * Thrown by ResourceBundleFactory.create when resource bundles cannot be made.
 */
package com.g1.dcg.stage;

public class ResourceBundlesNotSupportedException extends Exception {
}
