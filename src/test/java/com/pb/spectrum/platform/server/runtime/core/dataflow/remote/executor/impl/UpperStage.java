/*
 * A test dataflow stage that reads rows from input port 0 until the port returns null, rewrites
 * each row's "line" value and writes the same row object to output port 0. Its settings class
 * accepts any settings string and reports an empty validation result.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.annotations.DataflowStage;

/** The peer's stage: upper-cases the field "line" of each row; a row "boom" fails it. Its interface XML lies beside it. */
@DataflowStage(name = "RemoteStageTest.Upper", settingsClass = UpperStage.Settings.class)
public class UpperStage implements Stage {

    @Override
    public void execute(StageContext context) throws StageException {
        // The loop ends only when read returns null. Rows handled before a "boom" row have already
        // been written on by the time the exception leaves.
        for (DataMap row = context.getInputPort(0).read(); row != null; row = context.getInputPort(0).read()) {
            if ("boom".equals(row.get("line"))) {
                throw new StageException("boom on the peer");
            }
            // The row is changed in place and then passed on. toUpperCase() uses the default
            // locale.
            row.put("line", ((String) row.get("line")).toUpperCase());
            context.getOutputPort(0).write(row);
        }
    }

    public static class Settings implements com.g1.dcg.stage.Settings {
        @Override
        public ValidationResults initialize(String settings) {
            return new ValidationResults();
        }
    }
}
