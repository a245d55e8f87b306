package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.annotations.DataflowStage;

/** The stage packed into the test archives; its interface XML lies beside it. */
@DataflowStage(name = "CarDeploymentTest.Stage", settingsClass = CarTestStage.Settings.class)
public class CarTestStage implements Stage {

    DataMapFactory dataMapFactory;

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    @Override
    public void execute(StageContext context) {
    }

    public static class Settings {
    }

    /** A stage whose interface XML breaks the interface schema. */
    @DataflowStage(name = "CarDeploymentTest.BadStage",
            stageInterface = "com/pb/spectrum/platform/server/runtime/core/deploy/car/bad-interface.xml")
    public static class BadInterface implements Stage {
        @Override
        public void execute(StageContext context) {
        }
    }
}
