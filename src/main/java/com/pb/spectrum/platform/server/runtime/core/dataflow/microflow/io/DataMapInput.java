package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

/** A source of data maps, such as a stage's input port. */
public interface DataMapInput {
    /** The next data map, or null at the end. */
    DataMap read();
}
