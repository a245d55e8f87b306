/*
 * Serves the top level when mounts are on. Listing returns one item per configured root, named by
 * the root name, and ignores the directory name and wildcard; opening this level as a file always
 * fails.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Mounts are on: lists the configured root directories, each under its name.
 */
public class LocalServerMountRootStrategy extends LocalServerMountStrategy {

    @Override
    public List<DirectoryItem> getDirectoryItems(URL defaultUrl, String dirName, String wildcard) throws IOException {
        List<DirectoryItem> items = new ArrayList<>();
        for (RootDirectory root : getRootDirectories()) {
            items.add(new DirectoryItem(root.getName()));
        }
        return items;
    }

    @Override
    public File getFile(URL url) throws IOException {
        // AccessViolationException is an IOException, so callers see this like any other refused
        // path.
        throw new AccessViolationException("The list of root directories is not a file: " + url);
    }
}
