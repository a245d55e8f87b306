/*
 * Maps an esfile path straight onto the local file system, with no root check; listing and file
 * access both go through toLocalPath.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Lists a folder of the file system by its path. Mounts are off.
 */
public class LocalServerNoMountNonRootStrategy extends LocalServerDirectoryStrategy {

    @Override
    public List<DirectoryItem> getDirectoryItems(URL defaultUrl, String dirName, String wildcard) throws IOException {
        return getDirectoryItemsFromDirectoryName(toLocalPath(dirName), wildcard);
    }

    @Override
    public File getFile(URL url) {
        return new File(toLocalPath(url.getPath()));
    }

    /** On Windows "/C:/data" names "C:/data". */
    private String toLocalPath(String path) {
        // The pattern needs a slash, one letter and a colon, so "/data" and "/CD:/x" stay
        // unchanged, as does every path on other systems.
        return isWindows() && path.matches("/[A-Za-z]:.*") ? path.substring(1) : path;
    }
}
