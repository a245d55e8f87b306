/*
 * Looks up a configured file server connection by name and returns its name and URL as metadata.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver.impl;

import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnectionNotFoundException;

public class FileServerMetadataProviderImpl implements FileServerMetadataProvider
{
    private FileServerConfigurationProvider streamDataSourceConfigurationProvider;

    public FileServerMetadataProviderImpl(FileServerConfigurationProvider streamDataSourceConfigurationProvider)
    {
        this.streamDataSourceConfigurationProvider = streamDataSourceConfigurationProvider;
    }

    @Override
    public FileServerMetadata getFileServerMetadata(final String name)
    {
        // Stays null when no connection with that name is configured, because the not-found
        // exception is swallowed; callers such as the runtime manager's getFileServer must check
        // for null.
        FileServerMetadata metadata = null;
        try
        {
            FileServerConnection connection = streamDataSourceConfigurationProvider.getFileServerConnection(name);
            metadata = new FileServerMetadata(connection.getName(), connection.getUrl());
        }
        catch (FileServerConnectionNotFoundException ignore)
        {
        }
        return metadata;
    }
}
