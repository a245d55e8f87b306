package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

/** A source of data maps, such as a stage's input port. */
public interface DataMapInput {
}
