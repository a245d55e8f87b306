package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.JarFile;

public class CARVerifier {

    /** The archive's descriptor: JSON read by the deployment (see README). */
    public static final String DESCRIPTOR = "META-INF/car.json";

    /** Refuses what is not a readable CAR archive with its descriptor. */
    public static void verify(URL url) throws DeploymentException {
        File file = new File(url.getFile());
        try (JarFile jar = new JarFile(file)) {
            if (jar.getEntry(DESCRIPTOR) == null) {
                throw new DeploymentException(file + " is not a CAR archive: no " + DESCRIPTOR);
            }
        } catch (IOException e) {
            throw new DeploymentException(file + " is not a readable CAR archive: " + e.getMessage());
        }
    }
}
