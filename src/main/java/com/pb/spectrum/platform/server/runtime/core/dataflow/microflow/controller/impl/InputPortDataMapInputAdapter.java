/*
 * Passes every read straight to the wrapped input port, so end of input is whatever that port
 * returns; for the ports of DataflowProcessImpl, that is null.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

/** A stage's input port as a DataMapInput. */
public class InputPortDataMapInputAdapter implements DataMapInput {
    private final InputPort port;

    public InputPortDataMapInputAdapter(InputPort port) {
        this.port = port;
    }

    @Override
    public DataMap read() {
        return port.read();
    }
}
