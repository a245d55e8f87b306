package com.pb.spectrum.platform.server.config.api.system;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A local folder mounted under a name. */
@XmlAccessorType(XmlAccessType.FIELD)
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
