/*
 * Resolves paths below the configured root directories, both for listing and for opening files.
 * Each method first finds the owning root through rootOf, then maps the path with resolve, which
 * refuses a /name/rest path whose .. leaves the root.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalSystemRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Mounts are on: lists and opens paths below the configured root directories ({@code /name/rest}).
 */
public class LocalServerMountNonRootStrategy extends LocalServerMountStrategy {

    @Override
    public List<DirectoryItem> getDirectoryItems(URL defaultUrl, String dirName, String wildcard) throws IOException {
        return getDirectoryItemsFromDirectoryName(resolve(rootOf(dirName), dirName).toString(), wildcard);
    }

    @Override
    public File getFile(URL url) throws LocalSystemRuntimeException, IOException {
        RootDirectory root = rootOf(url.getPath());
        // A configured root whose folder is missing is reported as a configuration error before
        // any path under it is resolved.
        if (!new File(root.getPath()).isDirectory()) {
            throw new LocalSystemRuntimeException("Root directory " + root.getName() + " (" + root.getPath() + ") does not exist");
        }
        return resolve(root, url.getPath()).toFile();
    }
}
