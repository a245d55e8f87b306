package com.pb.spectrum.platform.server.common;

import java.io.File;

/** Folders of the server below {@code -Dg1.server.dir}, and the platform version. */
public final class CommonSystemUtils {

    private static final String APP_DIR = System.getProperty("g1.server.dir", ".") + File.separator + "app";

    public static final String CONF_DIR = APP_DIR + File.separator + "conf";

    public static final String TMP_DIR = APP_DIR + File.separator + "tmp";

    public static final String DISPLAY_VERSION = "1.0";
}
