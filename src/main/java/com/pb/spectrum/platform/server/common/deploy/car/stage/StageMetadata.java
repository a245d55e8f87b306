/*
 * Holds one stage's registry record as a mutable, serializable bean: a registering step fills it
 * through the setters, and readers take values back through the getters. Besides names and flags,
 * it carries the stage's interface, its version, its reporting schema and the name of its settings
 * class. It also owns a list of service exposures.
 */
package com.pb.spectrum.platform.server.common.deploy.car.stage;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureSettings.ServiceExposure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What the registry knows of a stage: names, flags, interface, exposures, schema and settings class. */
public class StageMetadata implements Serializable {

    private String name;
    private String typeName;
    private String productGroup;
    /**
     * Has a setter but no getter in this class, as do licenseModule, reportable and remotable; the
     * values set still travel with a serialized instance.
     */
    private String carName;
    private boolean paletteItem;
    private boolean service;
    private boolean passthrough;
    private String licenseModule;
    private boolean allowDynamicInputPorts;
    private boolean allowDynamicOutputPorts;
    private boolean reportable;
    private boolean remotable;
    private Version version;
    private StageInterface stageInterface;
    /**
     * Starts empty, so addServiceExposure works before or without setServiceExposures; the field
     * cannot become null, since the setter copies its argument.
     */
    private List<ServiceExposure> serviceExposures = new ArrayList<>();
    /**
     * Nothing here sets a default, so this stays null until setSchema is called.
     */
    private DataSchema schema;
    private String settingsClassname;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public boolean isPaletteItem() {
        return paletteItem;
    }

    public void setPaletteItem(boolean paletteItem) {
        this.paletteItem = paletteItem;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    public void setLicenseModule(String licenseModule) {
        this.licenseModule = licenseModule;
    }

    public boolean isAllowDynamicInputPorts() {
        return allowDynamicInputPorts;
    }

    public void setAllowDynamicInputPorts(boolean allowDynamicInputPorts) {
        this.allowDynamicInputPorts = allowDynamicInputPorts;
    }

    public boolean isAllowDynamicOutputPorts() {
        return allowDynamicOutputPorts;
    }

    public void setAllowDynamicOutputPorts(boolean allowDynamicOutputPorts) {
        this.allowDynamicOutputPorts = allowDynamicOutputPorts;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public void setRemotable(boolean remotable) {
        this.remotable = remotable;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }

    public void setStageInterface(StageInterface stageInterface) {
        this.stageInterface = stageInterface;
    }

    public void setServiceExposures(List<ServiceExposure> serviceExposures) {
        // Copies the given list, so later changes to the caller's list do not reach this record
        // and addServiceExposure never writes into it; a null argument throws NullPointerException
        // from the ArrayList constructor.
        this.serviceExposures = new ArrayList<>(serviceExposures);
    }

    public void addServiceExposure(ServiceExposure serviceExposure) {
        // Duplicates are kept: adding the same exposure twice lists it twice.
        serviceExposures.add(serviceExposure);
    }

    public DataSchema getSchema() {
        return schema;
    }

    public void setSchema(DataSchema schema) {
        this.schema = schema;
    }

    public String getSettingsClassname() {
        return settingsClassname;
    }

    public void setSettingsClassname(String settingsClassname) {
        this.settingsClassname = settingsClassname;
    }
}
