/*
 * Opens a new stream on the local file for each request; output either appends to the file or
 * truncates it, depending on the flag.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import com.pb.spectrum.api.fileserver.StreamConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream connection to a file of the local server.
 */
public class ESFileLocalStreamConnection implements StreamConnection {

    private final File file;

    public ESFileLocalStreamConnection(File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        // With append false, an existing file is truncated and a missing one is created.
        return new FileOutputStream(file, append);
    }
}
