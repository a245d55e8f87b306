/*
 * Rewrites a stage definition so that its settings carry what remote execution needs. convert
 * returns null unless the registration is marked remote, the definition is non-null and the
 * configured server id differs from the local server's id. When all three hold, it copies the
 * definition and replaces the copy's settings with JAXB-marshalled XML. That XML holds the server
 * id, stage name, label and original settings, in the RemoteSettings form that RemoteStageSettings
 * unmarshals.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageConverter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteSettings;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.bind.JAXB;

public class RemoteStageConverterImpl implements StageConverter {

    private LocalServerProvider localServerProvider;
    /**
     * Filled on the first convert from the provider and reused afterwards, so the provider setter
     * must be called before convert.
     */
    private ServerDefinition localServer;

    public void setLocalServerConfigurationProvider( LocalServerProvider configProvider ) {
        this.localServerProvider = configProvider;
    }

    @Override
    public DataflowStageDefinition convert(StageRegistration stageRegistration, DataflowStageDefinition dataflowStageDefinition, Map<String, String> dataflowOptions) throws MicroFlowException {
        ServerDefinition server = getLocalServer();
                
        DataflowStageDefinition converted = null;
        if( stageRegistration.getConfiguration().isRemote() && dataflowStageDefinition != null) {
            // Written into the passed-in definition itself, even when the result is null because
            // the id matches the local server.
            dataflowStageDefinition.setServerId(stageRegistration.getConfiguration().getServer().getId());

            // With local id "A", a configured id "B" produces a converted copy, while "A" leaves
            // converted null.
            if( dataflowStageDefinition.getServerId() != null && !dataflowStageDefinition.getServerId().equals(server.getId()) ) {
                converted = new DataflowStageDefinition( dataflowStageDefinition );
                
                RemoteSettings remoteSettings = new RemoteSettings();
                remoteSettings.setServerId(dataflowStageDefinition.getServerId());
                remoteSettings.setStageName(dataflowStageDefinition.getStageName());
                remoteSettings.setStageLabel(dataflowStageDefinition.getLabel());
                // The original settings string is nested inside the new XML as it is.
                remoteSettings.setStageSettings( dataflowStageDefinition.getSettings() );

                StringWriter writer = new StringWriter();
                JAXB.marshal( remoteSettings, writer);
                converted.setSettings(writer.toString());
            }
        }

        return converted;
    }

    private ServerDefinition getLocalServer() {
        if( localServer == null ) {
            localServer = localServerProvider.getLocalServer();
        }
        return this.localServer;
    }

}
