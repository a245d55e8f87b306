/*
 * Looks up a file server connection by name. The name held in ESFile.LOCAL_FILE_SERVER_HOST is
 * answered with a connection built in memory. Every other name triggers a fresh scan of the XML
 * files in DIR.
 */
package com.pb.spectrum.platform.server.config.api.fileserver.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnectionNotFoundException;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.ESFile;

import java.io.File;

import javax.xml.bind.JAXB;

/**
 * The file server connections authored as XML files in {@code app/conf/fileservers/} (one
 * {@code <fileServerConnection><name/><url/></fileServerConnection>} each), read on every lookup.
 * The name {@code localhost} is this server's own file server.
 */
public class FileServerConfigurationProviderImpl implements FileServerConfigurationProvider {

    public static final File DIR = new File(CommonSystemUtils.CONF_DIR, "fileservers");

    @Override
    public FileServerConnection getFileServerConnection(String name) throws FileServerConnectionNotFoundException {
        // The local name is answered without reading any file, so a file that defines a connection
        // of this name is never used.
        if (ESFile.LOCAL_FILE_SERVER_HOST.equals(name)) {
            FileServerConnection local = new FileServerConnection();
            local.setName(name);
            // The URL is the protocol constant, "://", the local host constant and a trailing
            // slash.
            local.setUrl(ESFile.ESFILE_PROTOCOL + "://" + ESFile.LOCAL_FILE_SERVER_HOST + "/");
            return local;
        }
        // A missing or unreadable directory yields null and leads to the not-found exception.
        File[] files = DIR.listFiles((dir, fileName) -> fileName.endsWith(".xml"));
        if (files != null) {
            for (File file : files) {
                FileServerConnection connection = JAXB.unmarshal(file, FileServerConnection.class);
                // Names are compared exactly and case-sensitively; the first matching file in
                // listing order wins.
                if (name.equals(connection.getName())) {
                    return connection;
                }
            }
        }
        throw new FileServerConnectionNotFoundException("File server connection " + name + " is not defined");
    }
}
