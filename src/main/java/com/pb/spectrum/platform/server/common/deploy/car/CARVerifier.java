package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;

import java.net.URL;

public class CARVerifier {

    /** Refuses what is not a readable CAR archive with its descriptor. */
    public static void verify(URL url) throws DeploymentException {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }
}
