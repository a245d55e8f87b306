package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;
import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionMetadata;

import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * The content of a CAR archive's descriptor, read with the given object mapper.
 */
public class RuntimeCARFile {

    private final CarInfo.CarMetadata carMetadata;
    private final URL url;
    private final ClassLoader classLoader;
    private final ObjectMapper objectMapper;

    public RuntimeCARFile(CarInfo.CarMetadata carMetadata, URL url, ClassLoader classLoader, ObjectMapper objectMapper) {
        this.carMetadata = carMetadata;
        this.url = url;
        this.classLoader = classLoader;
        this.objectMapper = objectMapper;
    }

    public String getName() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    public Collection<ReportTemplateSpecification> getReportTemplates() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    public Collection<DeployedStageSpecification> getStageSpecs() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    public ResourceConnectionMetadata getResourceConnectionMetadata() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    public Map<String, URL> getMonitorMap() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    public DataSchema getDataSchema() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }
}
