package com.g1.dcg.server.deploy;

/**
 * Installs what a deployed module brings.
 */
public interface Installer {
}
