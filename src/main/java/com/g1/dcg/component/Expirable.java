/*
 * Implemented by components that report their expiration as an ExpirationInfo tree.
 */
package com.g1.dcg.component;

public interface Expirable {

    ExpirationInfo getExpirationInfo();
}
