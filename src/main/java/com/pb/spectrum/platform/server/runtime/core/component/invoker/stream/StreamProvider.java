package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Gives a stream method invoker the data streams of its session.
 */
public interface StreamProvider {

    void connect() throws IOException;

    void reconnect() throws IOException;

    void close() throws IOException;

    DataInput getDataInput() throws IOException;

    DataOutput getDataOutput() throws IOException;
}
