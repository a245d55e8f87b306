package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** How a service stage is exposed, read from the stage's {@code -exposure.xml}. */
@XmlRootElement(name = "serviceExposureSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceExposureSettings {

    @XmlElement(name = "serviceExposure")
    private List<ServiceExposure> serviceExposures = new ArrayList<>();

    public List<ServiceExposure> getServiceExposures() {
        return serviceExposures;
    }

    /** One exposure of a service, e.g. SOAP or REST. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ServiceExposure implements Serializable {

        @XmlAttribute
        private String type;

        ServiceExposure() {
        }

        ServiceExposure(String type) {
            this.type = type;
        }
    }
}
