package com.pb.spectrum.platform.server.common.deploy.car.stage;

import java.io.Serializable;

/** A stage's version, as its annotation or the platform states it. */
public class Version implements Serializable {

    private final String version;

    public Version(String version) {
        this.version = version;
    }
}
