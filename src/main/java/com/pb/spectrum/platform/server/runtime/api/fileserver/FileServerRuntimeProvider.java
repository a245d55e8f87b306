/*
 * Registers and unregisters file servers. It also lists directory items under a URL and directory
 * name that match a file name pattern, failing with a file server exception.
 */
package com.pb.spectrum.platform.server.runtime.api.fileserver;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import java.util.List;

public interface FileServerRuntimeProvider {
    void registerFileServer(FileServer fileServer);

    void unregisterFileServer(FileServer fileServer);

    List<DirectoryItem> findDirectoryItems(String urlString, String dirname, String filenamePattern)
            throws FileServerRuntimeException;
}
