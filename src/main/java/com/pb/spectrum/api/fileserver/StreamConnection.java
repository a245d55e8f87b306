package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection to one file of a file server.
 */
public interface StreamConnection {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream(boolean append) throws IOException;
}
