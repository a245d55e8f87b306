package com.g1.dcg.server.deploy;

/**
 * Inspects the application context of a deployed module.
 */
public interface AppContextScanner {
}
