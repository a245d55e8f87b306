/*
 * A named bundle of resources that opens an output stream for each stream name.
 */
package com.g1.dcg.stage;

import java.io.IOException;
import java.io.OutputStream;

public interface ResourceBundle {
    OutputStream createOutputStream(String streamName) throws IOException;
}
