/*
 * Gives access to a single class loader through getClassLoader.
 */
package com.g1.dcg.server.classloader;

public interface ClassLoaderManager {

    ClassLoader getClassLoader();
}
