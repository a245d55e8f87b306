/*
 * Keeps a registry of file servers keyed by their StreamServer annotation name and resolves each
 * URL to the server that accepts it. An esfile URL names a configured connection by its host; the
 * metadata provider first replaces it with that connection's URL, while other URLs are matched
 * against each server directly. Browsing, administrative browsing and connection tests run the
 * chosen server with its own class loader as the thread context loader, then restore the previous
 * one. Registering a file server also registers a resource connection for it, and unregistering
 * removes that connection again.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.fileserver.FileServerProperties;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerAccessViolationException;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerDescriptor;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl.AccessViolationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=FileServerRuntimeManager", description = "File Server Runtime Manager")
public class FileServerRuntimeManagerImpl implements FileServerRuntimeManager, com.pb.spectrum.api.fileserver.FileBrowser
{
    private static final Logger log = LoggerFactory.getLogger(FileServerRuntimeManagerImpl.class);

    /**
     * Host of the built-in default esfile connection.
     */
    private static final String LOCALHOST = "localhost";

    private FileServerMetadataProvider fileServerMetadataProvider;
    private FileServerResourceConnectionFactoryProvider fileServerResourceConnectionFactoryProvider;
    private ResourceConnectionRuntimeManager resourceConnectionRuntimeManager;

    /**
     * Built on the first getDefaultConnection call and reused afterwards.
     */
    private FileServerConnection localConnection;

    /**
     * Annotation name to server; registering a second server with the same name replaces the
     * first.
     */
    private Map<String, FileServer> fileServers = new HashMap<>();

    public void setFileServerMetadataProvider(FileServerMetadataProvider fileServerMetadataProvider)
    {
        this.fileServerMetadataProvider = fileServerMetadataProvider;
    }

    public void setFileServerResourceConnectionFactoryProvider(FileServerResourceConnectionFactoryProvider fileServerResourceConnectionFactoryProvider) {
        this.fileServerResourceConnectionFactoryProvider = fileServerResourceConnectionFactoryProvider;
    }

    public void setResourceConnectionRuntimeManager(ResourceConnectionRuntimeManager resourceConnectionRuntimeManager) {
        this.resourceConnectionRuntimeManager = resourceConnectionRuntimeManager;
    }

    @Override
    public FileServer getFileServer(URL url) throws FileServerRuntimeException
    {
        try
        {
            if ("esfile".equals(url.getProtocol()))
            {
                FileServerMetadata fileServerMetadata = fileServerMetadataProvider.getFileServerMetadata(url.getHost());
                if (fileServerMetadata == null)
                {
                    throw new FileServerRuntimeException("File server with name " + url.getHost() + " is not defined");
                }
                // A malformed configured URL reaches the caller as FileServerRuntimeException
                // through the catch below.
                url = new URL(fileServerMetadata.getUrl());
            }
        }
        catch (MalformedURLException e)
        {
            throw new FileServerRuntimeException(e);
        }


        for (FileServer fileServer : fileServers.values())
        {
            if (fileServer.accepts(url))
            {
                return fileServer;
            }
        }
        // No match is reported as an unchecked IllegalArgumentException, unlike an undefined
        // esfile name.
        throw new IllegalArgumentException("No file server accepts url: "+url);
    }

    /**
     * The server class is expected to carry StreamServer: its name keys the map and its label
     * names the resource connection.
     */
    @Override
    @SystemMethod
    public void registerFileServer(FileServer fileServer)
    {
        StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
        fileServers.put(streamServer.name(), fileServer);

        registerResourceConnection(fileServer);
    }

    @Override
    @SystemMethod
    public void unregisterFileServer(FileServer fileServer)
    {
        StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
        fileServers.remove(streamServer.name());

        unregisterResourceConnection(fileServer);
    }


    public FileServerConnection getDefaultConnection() throws FileServerConfigurationException
    {
        if(localConnection==null) {
            try
            {
                localConnection = new FileServerConnection();

                localConnection.setName("Spectrum Technology Platform");

                URL url = new URL("esfile", LOCALHOST, "/");
                localConnection.setUrl(url.toString());
            }
            catch(Exception e)
            {
                throw new FileServerConfigurationException(e);
            }
        }
        return localConnection;
    }

    /**
     * The chosen server preprocesses the URL before the search. An AccessViolationException from
     * the server becomes FileServerAccessViolationException. Other IOExceptions, including a
     * malformed URL string, become FileServerRuntimeException.
     */
    @Override
    public List<DirectoryItem> findDirectoryItems(String urlString, String dirname, String filenamePattern)
            throws FileServerRuntimeException
    {
        if (urlString == null)
        {
            throw new IllegalArgumentException("File server url is null");
        }

        try
        {
            URL url = new URL(urlString);

            FileServer fs = getFileServer(url);

            // Saved before switching and put back in finally, but only when it was non-null.
            ClassLoader currentContextCl = Thread.currentThread().getContextClassLoader();
            try
            {
                // Code inside the server that relies on the context class loader then resolves
                // classes through the server's own loader.
                Thread.currentThread().setContextClassLoader(fs.getClass().getClassLoader());
                URL preprocessedURL = fs.preprocessUrl(url);
                return fs.findDirectoryItems(preprocessedURL, dirname, filenamePattern);
            }
            finally
            {
                if(currentContextCl != null){
                    Thread.currentThread().setContextClassLoader(currentContextCl);
                }
            }
        } catch (AccessViolationException e){
            throw new FileServerAccessViolationException(e.getMessage(),e);
        }catch (IOException e)
        {
            throw new FileServerRuntimeException(e);
        }
    }

    /**
     * Follows the same flow as findDirectoryItems but calls the server's administrative search;
     * here only IOException is converted.
     */
    public List<DirectoryItem> administrativeFindDirectoryItems(String urlString, String dirname, String filenamePattern)
            throws FileServerRuntimeException {
        if (urlString == null)
        {
            throw new IllegalArgumentException("File server url is null");
        }

        try
        {
            URL url = new URL(urlString);

            ClassLoader currentContextCl = Thread.currentThread().getContextClassLoader();

            FileServer fs = getFileServer(url);

            try
            {
                Thread.currentThread().setContextClassLoader(fs.getClass().getClassLoader());
                URL preprocessedURL = fs.preprocessUrl(url);
                return fs.administrativeFindDirectoryItems(preprocessedURL, dirname, filenamePattern);
            }
            finally
            {
                if(currentContextCl != null){
                    Thread.currentThread().setContextClassLoader(currentContextCl);
                }
            }
        } catch (IOException e)
        {
            throw new FileServerRuntimeException(e);
        }
    }


    /**
     * The argument is URL-decoded as UTF-8 first, so %3A becomes a colon. Success returns true,
     * and a failed test surfaces as whatever exception the server throws.
     */
    @ManagedOperation(description = "Test Connection")
    @ManagedOperationParameters(
            @ManagedOperationParameter(name = "url", description = "URL to test"))
    public boolean testConnection(final String url) throws IOException
    {
        URL actualURL = new URL (URLDecoder.decode (url, "UTF-8"));

        FileServer fs = getFileServer(actualURL);

        ClassLoader currentContextCl = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(fs.getClass().getClassLoader());
            fs.testConnection(actualURL);
            return true;
        }
        finally
        {
            if(currentContextCl != null){
                Thread.currentThread().setContextClassLoader(currentContextCl);
            }
        }
    }

    /**
     * Descriptors for every registered server not marked internal, in map iteration order.
     */
    public List<FileServerDescriptor> listFileServers()
    {
        List<FileServerDescriptor> fileServerDescriptors = new ArrayList<>();
        for (FileServer fileServer: fileServers.values())
        {
            FileServerDescriptor fileServerDescriptor = getFileServerDescriptor(fileServer);
            if(!fileServerDescriptor.isInternal())
            {
                fileServerDescriptors.add(fileServerDescriptor);
            }
        }
        return fileServerDescriptors;
    }

    /**
     * Resolves the URL as getFileServer does, so an esfile connection name is mapped first.
     */
    public FileServerDescriptor getFileServerDescriptor(URL url)throws FileServerRuntimeException
    {
        FileServer fileServer = getFileServer(url);
        return getFileServerDescriptor(fileServer);
    }

    /**
     * Delegates to the accepting server without changing the context class loader.
     */
    @Override
    public URL preprocessUrl(URL url) throws IOException {
        FileServer fileServer = getFileServer(url);
        return fileServer.preprocessUrl(url);
    }

    /**
     * An empty annotation name or label falls back to the class's simple name; for example, a
     * class Foo with both empty yields the name Foo and the label Foo.
     */
    private FileServerDescriptor getFileServerDescriptor(FileServer fileServer)
    {
        Class<?> fileServerClass = fileServer.getClass();
        StreamServer streamServer = fileServerClass.getAnnotation(StreamServer.class);
        return new FileServerDescriptor(streamServer.name().isEmpty() ?
                fileServerClass.getSimpleName() : streamServer.name(),
                streamServer.label().isEmpty() ? fileServerClass.getSimpleName() : streamServer.label(),
                streamServer.isInternal());
    }

    /**
     * Failures are only logged, so the file server stays registered even when its resource
     * connection is not.
     */
    private void registerResourceConnection(FileServer fileServer)
    {
        try {
            StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);

            ResourceConnectionFactory factory = fileServerResourceConnectionFactoryProvider
                    .createFactory(fileServer);

            ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
            registration.setConnectionName(streamServer.label());
            registration.setCarConnectionName("");
            registration.setSecurityType("Resource Connection.File Server Connection");
            registration.setConnectionFactoryClass(FileServerResourceConnectionFactory.class.getName());
            registration.setFactory(factory);
            registration.setInternal(streamServer.isInternal());
            // URL is the only configurable property of these connections.
            List<PropertyMetadata> properties = new ArrayList<>();
            properties.add(FileServerProperties.URL);
            registration.setProperties(properties);

            resourceConnectionRuntimeManager.registerResourceConnection(registration);
        } catch (ResourceConnectionException e) {
            log.error("Error registering File Server with Resource Connection ",e);
        }
    }

    /**
     * The connection is identified by the factory class name plus the annotation label, the same
     * pair used at registration.
     */
    private void unregisterResourceConnection(FileServer fileServer)
    {
        StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
        try {
            resourceConnectionRuntimeManager.unregisterResourceConnection(
                    new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(),streamServer.label()));
        } catch (ResourceConnectionConfigurationException e) {
            log.error("Error unregistered File Server Resource Connection ",e);
        }
    }
}
