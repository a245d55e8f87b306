package com.pb.spectrum.platform.server.runtime.core.stage;

import com.g1.dcg.stage.Stage;

/** A stage registration configuration that holds the stage instance it was made from. */
public interface StageProvider {
    Stage getStage();
}
