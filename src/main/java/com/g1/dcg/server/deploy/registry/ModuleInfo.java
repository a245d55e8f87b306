package com.g1.dcg.server.deploy.registry;

import java.util.Properties;

/**
 * Where a deployed module lives and the system properties it brings.
 */
public interface ModuleInfo {

    String getModulePath();

    Properties getSystemProperties();
}
