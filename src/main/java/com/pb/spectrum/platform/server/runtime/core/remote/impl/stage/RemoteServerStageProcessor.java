/*
 * Mirrors the stages offered by a remote server into the local stage runtime. When an entry is
 * added, the entry supplies a StageDescriptorProvider service. Each descriptor it returns is
 * copied into a new StageMetadata bound to RemoteStageSettings and the injected RemoteStage, then
 * registered with the StageRuntimeManager. Updating and removing an entry both start by
 * unregistering every stage of the entry's current server, and an update then re-adds stages from
 * the new entry. Both setters must be called before any process method, because the registration
 * and unregistration steps use these fields directly.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.stage;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureBuilder;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStageSettings;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServerStageProcessor implements RemoteServerProcessor {

    private static final Logger  logger = LoggerFactory.getLogger(RemoteServerStageProcessor.class);
    /**
     * Shared by every registration this processor creates; its class loader becomes the class
     * loader of each registration's configuration.
     */
    private RemoteStage remoteStage;
    private StageRuntimeManager stageRuntimeManager;

    public void setRemoteStage(RemoteStage stage) {
        this.remoteStage = stage;
    }

    public void setStageRuntimeManager(StageRuntimeManager runtimeMgr) {
        this.stageRuntimeManager = runtimeMgr;
    }

    public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
        logger.debug("Adding {}", entry.getRemoteServer().getName());
        // The remote server's stage catalogue is obtained as a service from the entry, and each
        // descriptor it lists becomes one local registration.
        StageDescriptorProvider descriptorProvider = entry.createService(StageDescriptorProvider.class);
        for (StageMetadata descriptor : descriptorProvider.getStages()){
            // The update flag is passed as false even when this is reached from
            // processUpdateEntry, because that path has already unregistered the old server's
            // stages.
            registerStage(entry, descriptor, false);
        }
    }

    public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
        // The old server's stages are dropped before the new entry is added, so stages the remote
        // server no longer offers are not left registered.
        stageRuntimeManager.unregisterAll(currentEntry.getRemoteServer());
        processAddEntry(newEntry);
    }

    public void processRemoveEntry(RemoteServerEntry entry) {
        logger.debug("Removing {}", entry.getRemoteServer().getName());
        stageRuntimeManager.unregisterAll(entry.getRemoteServer());
    }

    private void registerStage(RemoteServerEntry remoteEntry, StageMetadata descriptor, boolean isUpdate)
                    throws StageRuntimeException {
        RemoteServer rs = remoteEntry.getRemoteServer();

        // A fresh metadata object is filled field by field, so the registered copy can carry a
        // null license module and RemoteStageSettings as its settings class while the descriptor
        // itself is left as it was.
        StageMetadata metadata = new StageMetadata();
        metadata.setName(descriptor.getName());
        metadata.setTypeName(descriptor.getTypeName());
        metadata.setProductGroup(descriptor.getProductGroup());
        metadata.setStageInterface(descriptor.getStageInterface());
        metadata.setVersion(descriptor.getVersion());
        metadata.setAllowDynamicInputPorts(descriptor.isAllowDynamicInputPorts());
        metadata.setAllowDynamicOutputPorts(descriptor.isAllowDynamicOutputPorts());
        metadata.setLicenseModule(null);
        metadata.setSchema(descriptor.getSchema());
        metadata.setPassthrough(descriptor.isPassthrough());
        metadata.setPaletteItem(descriptor.isPaletteItem());
        metadata.setService(descriptor.isService());
        metadata.setSettingsClassname(RemoteStageSettings.class.getName());

        // Service stages get the default SOAP and REST exposures here, because no exposures are
        // copied from the descriptor.
        if (metadata.isService())
        {
            metadata.addServiceExposure(ServiceExposureBuilder.createDefaultSOAP());
            metadata.addServiceExposure(ServiceExposureBuilder.createDefaultREST());
        }

        // The configuration ties this registration to the shared RemoteStage and to the remote
        // server rs it came from.
        RemoteStageRegistrationConfiguration config = new RemoteStageRegistrationConfiguration(remoteStage, RemoteStageSettings.class);
        config.setServer(rs);

        StageRegistration stageRegistration = new StageRegistration(metadata, config  );
        stageRuntimeManager.register(stageRegistration, isUpdate);
    }

}
