package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * A server of files for the URLs it accepts. Implementations carry {@link StreamServer}.
 */
public interface FileServer {
    boolean accepts(URL url);

    void testConnection(URL url) throws IOException;

    List<DirectoryItem> findDirectoryItems(URL url, String dirName, String filenamePattern) throws IOException;

    List<DirectoryItem> administrativeFindDirectoryItems(URL url, String dirName, String filenamePattern) throws IOException;

    StreamConnection getStreamConnection(URL url) throws IOException;

    URL preprocessUrl(URL url) throws IOException;
}
