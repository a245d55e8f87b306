package com.pb.spectrum.platform.server.common.deploy.car;

import java.net.URL;

/** A CAR archive found by the deployer: where it is and what its metadata says. */
public interface CarInfo {

    URL getUrl();

    CarMetadata getCarMetadata();

    /** The metadata that a CAR archive declares. */
    interface CarMetadata {

        String getName();

        String getProductGroup();
    }
}
