package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

import java.io.Serializable;

/** How a registered stage runs, and on which server. */
public abstract class StageRegistrationConfiguration implements Serializable {

    private ServerDefinition server;

    public ServerDefinition getServer() {
        return server;
    }

    public void setServer(ServerDefinition server) {
        this.server = server;
    }

    /** True when the stage runs on a remote server. */
    public boolean isRemote() {
        return server != null && server.isRemote();
    }
}
