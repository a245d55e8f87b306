package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Lists a shared folder named by a //host/share path. Mounts are off.
 */
public class LocalServerNoMountURNStrategy extends LocalServerDirectoryStrategy {

    @Override
    public List<DirectoryItem> getDirectoryItems(URL defaultUrl, String dirName, String wildcard) throws IOException {
        return getDirectoryItemsFromDirectoryName(toLocalPath(dirName), wildcard);
    }

    @Override
    public File getFile(URL url) {
        return new File(toLocalPath(url.getPath()));
    }

    /** Windows reaches a share as \\host\share; elsewhere the path is taken as it is. */
    private String toLocalPath(String path) {
        return isWindows() ? path.replace('/', '\\') : path;
    }
}
