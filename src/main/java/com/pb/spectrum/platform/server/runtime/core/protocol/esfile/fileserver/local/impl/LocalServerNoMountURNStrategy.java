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
        throw new UnsupportedOperationException("Not yet: File servers and the esfile protocol: register servers, pick one for a URL, list folders with and without mounts, read and write esfile URLs");
    }

    @Override
    public File getFile(URL url) throws IOException {
        throw new UnsupportedOperationException("Not yet: File servers and the esfile protocol: register servers, pick one for a URL, list folders with and without mounts, read and write esfile URLs");
    }
}
