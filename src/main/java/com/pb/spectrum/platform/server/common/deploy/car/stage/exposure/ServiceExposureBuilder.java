/*
 * Static factories for exposures that carry a type, SOAP or REST, and nothing else; each call
 * returns a new instance.
 */
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureSettings.ServiceExposure;

public class ServiceExposureBuilder {

    public static ServiceExposure createDefaultSOAP() {
        return new ServiceExposure("SOAP");
    }

    public static ServiceExposure createDefaultREST() {
        return new ServiceExposure("REST");
    }
}
