package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Mounts are on: only the configured root directories are reached, as {@code /name/rest} or by a
 * path below a root's folder; any other path raises {@link AccessViolationException}.
 */
public abstract class LocalServerMountStrategy extends LocalServerDirectoryStrategy {

    private LocalSystemConfigurationProvider localSystemConfigurationProvider;

    public void setLocalSystemConfigurationProvider(LocalSystemConfigurationProvider localSystemConfigurationProvider) {
        this.localSystemConfigurationProvider = localSystemConfigurationProvider;
    }

    protected List<RootDirectory> getRootDirectories() throws IOException {
        try {
            return localSystemConfigurationProvider.getLocalSystemRootDirectories();
        } catch (LocalSystemConfigurationException e) {
            throw new IOException(e);
        }
    }

    /** The root directory that holds the path, given as /name/rest or as a path below the root's folder. */
    protected RootDirectory rootOf(String path) throws IOException {
        List<RootDirectory> roots = getRootDirectories();
        for (RootDirectory root : roots) {
            if (root.getName().equals(mountName(path))) {
                return root;
            }
        }
        Path absolute = localPath(path);
        for (RootDirectory root : roots) {
            if (absolute.startsWith(base(root)) || absolute.startsWith(Paths.get(root.getCanonicalPath()))) {
                return root;
            }
        }
        throw new AccessViolationException("Path " + path + " is outside the root directories of this server");
    }

    /** The place in the file system of a path that root holds; ".." may not leave the root. */
    protected Path resolve(RootDirectory root, String path) throws IOException {
        if (!root.getName().equals(mountName(path))) {
            return localPath(path);
        }
        Path resolved = base(root).resolve(StringUtils.substringAfter(StringUtils.strip(path, "/"), "/")).normalize();
        if (!resolved.startsWith(base(root))) {
            throw new AccessViolationException("Path " + path + " is outside the root directory " + root.getName());
        }
        return resolved;
    }

    private static String mountName(String path) {
        return StringUtils.substringBefore(StringUtils.strip(path, "/"), "/");
    }

    private static Path base(RootDirectory root) {
        return Paths.get(root.getPath()).toAbsolutePath().normalize();
    }

    private Path localPath(String path) {
        return Paths.get(isWindows() && path.matches("/[A-Za-z]:.*") ? path.substring(1) : path).toAbsolutePath().normalize();
    }
}
