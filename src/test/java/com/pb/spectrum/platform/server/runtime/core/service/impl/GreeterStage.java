/*
 * Reads rows from input port 0 until read returns null, and writes each one to output port 0 with
 * a "greeting" field set to "Hello " followed by its name field.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.annotations.DataflowStage;

/** The service stage of the test archive: greets each row's name. */
@DataflowStage(name = "ServiceRuntimeTest.Greeter", isService = true)
public class GreeterStage implements Stage {

    @Override
    public void execute(StageContext context) {
        InputPort in = context.getInputPort(0);
        OutputPort out = context.getOutputPort(0);
        for (DataMap row = in.read(); row != null; row = in.read()) {
            // A row with no name still gets a greeting, "Hello null", because string concatenation
            // turns null into that text.
            row.put("greeting", "Hello " + row.get("name"));
            out.write(row);
        }
    }
}
