/*
 * Opens a jar as a zip file system and reads the driver class names listed in its
 * META-INF/services/java.sql.Driver service file, the standard place where JDBC drivers declare
 * their Driver implementations. The list is empty when the jar has no such file. Failures to open
 * or read the jar are logged and rethrown.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.jdbcdriver;

import com.g1.dcg.server.deploy.Deployer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcJarHandler
{
    private static Logger log = LoggerFactory.getLogger(Deployer.class);

    public static List<String> getJdbcDrivers(URL jarFilename) throws Exception
    {
        File file = new File(jarFilename.getFile());
        // The jar: scheme lets FileSystems.newFileSystem pick the zip file system provider, and
        // try-with-resources closes that file system after reading.
        URI uri = URI.create("jar:" + file.toURI().toURL());
        Map<String, String> env = new HashMap<>();
        List<String> result = new ArrayList<>();

        try
        {

            try (FileSystem zipFileSystem = FileSystems.newFileSystem(uri, env))
            {
                // read driver class names from the service configuration file, if present
                {
                    Path driverFile = zipFileSystem.getPath("/META-INF/services/", "java.sql.Driver");
                    if (Files.exists(driverFile))
                    {
                        List<String> lines = Files.readAllLines(driverFile, StandardCharsets.UTF_8);
                        lines.forEach((String s) -> {
                            // Text after # is a comment in a service file, so a line
                            // "org.h2.Driver # embedded" yields org.h2.Driver, and blank or
                            // comment-only lines add nothing.
                            String name = s.split("#")[0].trim();
                            if (!name.isEmpty())
                            {
                                result.add(name);
                            }
                        });
                        return result;
                    }
                    else
                    {
                        return result;
                    }
                }
            }
        }
        catch (UnsupportedOperationException e)
        {
            log.error("Error opening jar file " + jarFilename + ": corrupted or of an unknown file format.");
            throw e;
        }
        catch (IOException ex)
        {
            log.error("Error handling jar file " + jarFilename);
            throw ex;
        }
    }
}
