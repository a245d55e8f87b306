/*
 * Serves the top of the file system when mounts are off. Listing returns the platform's file
 * system roots and ignores the directory name and wildcard.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the roots of the file system. Mounts are off.
 */
public class LocalServerNoMountRootStrategy extends LocalServerDirectoryStrategy {

    @Override
    public List<DirectoryItem> getDirectoryItems(URL defaultUrl, String dirName, String wildcard) {
        // Copied into a new ArrayList, so the result can be modified.
        return new ArrayList<>(getDirectoryItems(Arrays.asList(File.listRoots())));
    }

    @Override
    public File getFile(URL url) {
        return new File(url.getPath());
    }
}
