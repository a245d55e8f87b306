package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.platform.server.common.InetUtil;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.ESFile;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl.LocalServerNoMountNonRootStrategy;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl.LocalServerNoMountRootStrategy;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl.LocalServerNoMountURNStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.AccessDeniedException;

@StreamServer(name = "file", label = "pb.fileservers.file.name", isInternal = true)
public class ESFileLocalServer implements FileServer, ESFile {

  public static final String FILE_PROTOCOL = "file";
  private static final String LOCALHOST = "localhost";
  private LocalServerDirectoryStrategyFactory localServerDirectoryStrategyFactory;
  private LocalSystemConfigurationProvider localSystemConfigurationProvider;
  private AclSecurityHelper aclSecurityHelper;

  /**
   * Null until first read; after that the cached value is used, so a later change to the system
   * property has no effect.
   */
  private Boolean symlinkDirectoryAccessEnabled = null;

  private Boolean isSymlinkDirectoryAccessEnabled() {
    if (symlinkDirectoryAccessEnabled == null) {
      symlinkDirectoryAccessEnabled = Boolean.valueOf(System.getProperties()
              .getProperty("spectrum.server.directory.access.symlink.enable", "false"));
    }
    return symlinkDirectoryAccessEnabled;
  }

  public void setLocalServerDirectoryStrategyFactory(
          LocalServerDirectoryStrategyFactory localServerDirectoryStrategyFactory) {
    this.localServerDirectoryStrategyFactory = localServerDirectoryStrategyFactory;
  }

  public void setLocalSystemConfigurationProvider(
          LocalSystemConfigurationProvider localSystemConfigurationProvider) {
    this.localSystemConfigurationProvider = localSystemConfigurationProvider;
  }

  public void setAclSecurityHelper(AclSecurityHelper aclSecurityHelper) {
    this.aclSecurityHelper = aclSecurityHelper;
  }

  @Override
  public boolean accepts(URL url) {
    String protocol = url.getProtocol();
    // Any URL with host localhost is accepted whatever its protocol, and the esfile case also asks
    // InetUtil whether the host is local.
    return FILE_PROTOCOL.equals(protocol) || LOCALHOST.equals(url.getHost())
            || (ESFILE_PROTOCOL.equals(protocol) && InetUtil.isLocal(url.getHost()));
  }

  @Override
  public void testConnection(URL url) {
    // nothing to do locally
  }

  @Override
  public List<DirectoryItem> findDirectoryItems(URL localServerDefaultUrl, String dirname,
          String filenamePattern) throws IOException {
    LocalServerDirectoryStrategy strategy = localServerDirectoryStrategyFactory
            .getStrategy(dirname);
    return strategy.getDirectoryItems(localServerDefaultUrl, dirname, filenamePattern);
  }

  /**
   * Find the directory items of the directory with given name at given url.
   * 
   * @param url
   *          URL
   * @param dirName
   *          Directory name
   * @param wildcard
   *          Wildcard
   * @return List of DirectoryItems
   * @throws IOException
   *           IOException
   */
  @Override
  public List<DirectoryItem> administrativeFindDirectoryItems(URL url, String dirName,
          String wildcard) throws IOException {
    // The check applies only when mounts are enabled, and holding either CREATE or WRITE on
    // Platform.Server Directory is enough to pass.
    if (localSystemConfigurationProvider.isMountsEnabled()
            && !aclSecurityHelper.hasPermission(null, "Platform.Server Directory",
                    SpectrumPermission.CREATE)
            && !aclSecurityHelper.hasPermission(null, "Platform.Server Directory",
                    SpectrumPermission.WRITE)) {
      throw new AccessDeniedException("Access Denied. The requested directory is not accessible "
              + "due to local system mounting restrictions. The Spectrum Administrator has restricted "
              + "access to the requested directory.");
    }
    LocalServerDirectoryStrategy strategy;
    // Uses no-mount strategies whatever the mount setting: an empty name selects the root, a
    // leading // a URN, and anything else a plain directory.
    if (StringUtils.isEmpty(dirName)) {
      strategy = new LocalServerNoMountRootStrategy();
    } else if (dirName.startsWith("//")) {
      strategy = new LocalServerNoMountURNStrategy();
    } else {
      strategy = new LocalServerNoMountNonRootStrategy();
    }
    return strategy.getDirectoryItems(url, dirName, wildcard);
  }

  @Override
  public StreamConnection getStreamConnection(URL url) throws IOException {
    try {
      // The strategy is chosen from the URL path, and configuration and runtime failures are
      // wrapped so callers only see IOException.
      LocalServerDirectoryStrategy strategy = localServerDirectoryStrategyFactory
              .getStrategy(url.getPath());
      File file = strategy.getFile(url);
      return new ESFileLocalStreamConnection(file);
    } catch (LocalSystemConfigurationException | LocalSystemRuntimeException e) {
      throw new IOException(e);
    }
  }

  @Override
  public URL preprocessUrl(URL url) throws IOException {
    if (accepts(url)) {
      try {
        // Only esfile URLs get mount handling; file and localhost URLs skip to the generic rebuild
        // below.
        if (url.getProtocol().equals(ESFILE_PROTOCOL)) {
          if (localSystemConfigurationProvider.isMountsEnabled()) {
            List<RootDirectory> rootDirectories = localSystemConfigurationProvider
                    .getLocalSystemRootDirectories();
            String mountName = getMountName(url);
            // A path whose first segment already names a root directory is returned as is; e.g.
            // /data/a.csv passes when a root is named data.
            for (RootDirectory dir : rootDirectories) {
              if (dir.getName().equals(mountName)) {
                return url;
              }
            }
            // map a path below a root directory onto that root's mount name
            String path = url.getPath();
            for (RootDirectory dir : rootDirectories) {
              // The root is normalised to forward slashes, no trailing slash and a leading slash,
              // using the configured path instead of the canonical one when symlink access is
              // enabled; e.g. C:\in becomes /C:/in.
              String rootPath = dir.getCanonicalPath().replace('\\', '/');
              if (isSymlinkDirectoryAccessEnabled()) {
                rootPath = dir.getPath().replace('\\', '/');
              }
              rootPath = StringUtils.stripEnd(rootPath, "/");
              rootPath = rootPath.startsWith("/") ? rootPath : "/" + rootPath;
              // Matches only below the root at a segment boundary: with root /C:/in, the path
              // /C:/in/a.csv matches, but /C:/inbox/a.csv and /C:/in itself do not.
              if (path.length() > rootPath.length() && path.startsWith(rootPath)
                      && path.charAt(rootPath.length()) == '/') {
                String name = dir.getName();
                path = StringUtils.replace(path, rootPath, name, 1);
                return new URL(ESFILE_PROTOCOL + "://" + LOCAL_FILE_SERVER_HOST + "/" + path
                        + ((url.getQuery() == null || url.getQuery().isEmpty()) ? "" : ("?" + url.getQuery())));
              }
            }
          } else {
            // With mounts disabled an esfile URL is returned unchanged, host included.
            return url;
          }
        }
        return new URL(ESFILE_PROTOCOL + "://" + LOCAL_FILE_SERVER_HOST
                + (url.getPath().startsWith("/") ? "" : "/") + url.getPath()
                + ((url.getQuery() == null || url.getQuery().isEmpty()) ? "" : ("?" + url.getQuery())));
      } catch (LocalSystemConfigurationException e) {
        throw new IOException(e);
      }
    }
    // Rejected URLs raise IllegalArgumentException, not IOException.
    throw new IllegalArgumentException("Invalid file server for url: " + url);
  }

  private String getMountName(URL url) {
    // Takes the first path segment after trimming slashes from both ends; e.g. /data/a.csv gives
    // data.
    String path = StringUtils.strip(url.getPath(), "/");
    return StringUtils.substringBefore(path, "/");
  }

}
