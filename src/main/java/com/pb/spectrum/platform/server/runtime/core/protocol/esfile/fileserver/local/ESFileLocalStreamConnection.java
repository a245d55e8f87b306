package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import com.pb.spectrum.api.fileserver.StreamConnection;

import java.io.File;

/**
 * Stream connection to a file of the local server.
 */
public class ESFileLocalStreamConnection implements StreamConnection {

    private final File file;

    public ESFileLocalStreamConnection(File file) {
        this.file = file;
    }
}
