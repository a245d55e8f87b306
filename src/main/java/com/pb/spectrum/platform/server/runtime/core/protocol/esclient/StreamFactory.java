/*
 * Contract the esclient handler calls to open a URL's input or output stream.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Opens the streams of esclient URLs.
 */
public interface StreamFactory {

    InputStream createInputStream(URL url) throws IOException;

    OutputStream createOutputStream(URL url) throws IOException;
}
