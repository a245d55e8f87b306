package com.pb.spectrum.platform.server.runtime.core.remote.impl;

import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.annotations.DataflowStage;

/** The stage of the peer server's test archive; its interface XML lies beside it. */
@DataflowStage(name = "RemoteServerTest.Stage", settingsClass = PeerStage.Settings.class)
public class PeerStage implements Stage {

    @Override
    public void execute(StageContext context) {
    }

    public static class Settings {
    }
}
