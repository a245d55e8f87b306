/*
 * Forwards every write unchanged to the wrapped output port; with the ports of
 * DataflowProcessImpl, a write may wait while the process is paused and throws once it is aborted.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

/** A stage's output port as a DataMapOutput. */
public class OutputPortDataMapOutputAdapter implements DataMapOutput {
    private final OutputPort port;

    public OutputPortDataMapOutputAdapter(OutputPort port) {
        this.port = port;
    }

    @Override
    public void write(DataMap dataMap) {
        port.write(dataMap);
    }
}
