/*
 * Implemented by components that can describe their version as a VersionInfo tree.
 */
package com.g1.dcg.component;

public interface Versionable {

    VersionInfo getVersionInfo();
}
