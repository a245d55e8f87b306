/*
 * Joins file server registration with URL preprocessing and adds a lookup of the registered server
 * that handles a URL, which may throw FileServerRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.URLPreprocessor;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeProvider;

import java.net.URL;

public interface FileServerRuntimeManager extends FileServerRuntimeProvider, URLPreprocessor {
    FileServer getFileServer(URL url) throws FileServerRuntimeException;
}
