/*
 * An empty marker interface; it declares no methods.
 */
package com.g1.dcg.stage;

public interface UnsecureDataSourceFactory {
}
