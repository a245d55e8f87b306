package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

/** A sink of data maps, such as a stage's output port. */
public interface DataMapOutput {
    void write(DataMap dataMap);
}
