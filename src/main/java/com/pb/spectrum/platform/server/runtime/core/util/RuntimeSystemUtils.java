/*
 * Runtime folder paths computed once, when the class loads, from the g1.server.dir system
 * property, which defaults to the current directory.
 */
package com.pb.spectrum.platform.server.runtime.core.util;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;

import java.io.File;

/** Folders of the runtime below the server folder (system property g1.server.dir). */
public final class RuntimeSystemUtils {
    private static final String SERVER_DIR = System.getProperty("g1.server.dir", ".");

    public static final String CONF_DIR = CommonSystemUtils.CONF_DIR;

    /**
     * Built on the shared CONF_DIR, not on SERVER_DIR.
     */
    public static final String CONF_MODULES_DIR = CONF_DIR + File.separator + "modules";

    /**
     * Example: with the property unset and / as the separator, DEPLOY_DIR is ./app/deploy and
     * TYPES_DIR is ./app/types.
     */
    public static final String DEPLOY_DIR = SERVER_DIR + File.separator + "app" + File.separator + "deploy";
    public static final String TYPES_DIR = SERVER_DIR + File.separator + "app" + File.separator + "types";

    private RuntimeSystemUtils() {
    }
}
