package com.pb.spectrum.platform.server.config.api.system;

import java.io.File;
import java.io.IOException;

/** A local folder mounted under a name. */
public class RootDirectory {

    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** The canonical form of the path, symbolic links resolved. */
    public String getCanonicalPath() throws IOException {
        return new File(path).getCanonicalPath();
    }
}
