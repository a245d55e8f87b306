/*
 * A stage whose interface can be replaced after it is made, through updateInterface.
 */
package com.g1.dcg.stage;

import com.g1.dcg.stage.metadata.StageInterface;

public interface DynamicStage extends Stage {
    void updateInterface(StageInterface stageInterface);
}
