/*
 * Service stage packed into the peer's archive: it reads input rows until read returns null, sets
 * answeredBy on each to the g1.server.port system property, which PeerServer passes to the peer's
 * JVM, and writes the row on. Its Settings accept any settings string and return empty validation
 * results.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.annotations.DataflowStage;

/** The service stage of the peer server's test archive: answers each row with the port of the server it runs on. */
@DataflowStage(name = "RemoteServerTest.Stage", settingsClass = PeerStage.Settings.class, isService = true)
public class PeerStage implements Stage {

    @Override
    public void execute(StageContext context) {
        InputPort in = context.getInputPort(0);
        OutputPort out = context.getOutputPort(0);
        // read returns null at the end of the input, which ends the loop and the stage.
        for (DataMap row = in.read(); row != null; row = in.read()) {
            // Tells the caller which server actually handled the row, since only the peer's JVM
            // was started with this property.
            row.put("answeredBy", System.getProperty("g1.server.port"));
            out.write(row);
        }
    }

    /**
     * Accepts any settings text without checks.
     */
    public static class Settings implements com.g1.dcg.stage.Settings {
        @Override
        public ValidationResults initialize(String settings) {
            return new ValidationResults();
        }
    }
}
