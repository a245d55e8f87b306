package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import com.g1.dcg.activity.ActivityLocationStrategy;
import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.WildcardFileFilter;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * LocalServerDirectoryStrategy strategy class defines general operations for receiving
 * directory and file properties from the Server. Specific strategies define how the Local Server is used.
 */
public abstract class LocalServerDirectoryStrategy extends ActivityLocationStrategy {

  /**
   * Returns directory Items according to the specific rules of the derived subclasses.
   *
   * @param defaultUrl the default url of the local server
   * @param dirName the requested directory name
   * @param wildcard the pattern of file names to include
   * @return the directory items in the directory that match the given criteria of dirName and wildcard.
   * @throws IOException if the directory items cannot be read.
   */
  public abstract List<DirectoryItem> getDirectoryItems(URL defaultUrl, String dirName,
          String wildcard) throws IOException;

  /**
   * Returns File objects according to the specific rules of the derived subclasses.
   *
   * @param url the url of the file to retrieve.
   * @return a File object for the specific file requested.
   * @throws LocalSystemConfigurationException when the local system is misconfigured.
   * @throws LocalSystemRuntimeException when there is an error in the configured local system.
   * @throws IOException if there is an I/O error finding the requested file.
   */
  public abstract File getFile(URL url) throws LocalSystemConfigurationException, LocalSystemRuntimeException, IOException;

  /**
   * @param files actual files
   * @return
   *         <p>Returns a collection of DirectoryItem objects when passed a list of Files.</p>
   */
  protected Collection<DirectoryItem> getDirectoryItems(List<File> files) {
    List<DirectoryItem> items = new ArrayList<>();
    for (File file : files) {
      items.add(new DirectoryItem(file));
    }
    return items;
  }

  /**
   * @param dirName The name of the directory as passed in from the OS's file system
   * @param filenamePattern the wildcard pattern for matching files
   * @return a collection of DirectoryItem objects for each item in the directory matching the filenamePattern parameter.
   * @throws IOException If the directory does not exist or is not a directory
   */
  protected List<DirectoryItem> getDirectoryItemsFromDirectoryName(String dirName,
          String filenamePattern) throws IOException {
    List<DirectoryItem> result = new ArrayList<>();
    // A trailing slash is added, so "/tmp/in" and "/tmp/in/" name the same directory.
    File directory = new File(dirName.endsWith("/") ? dirName : dirName + "/");
    // A missing directory raises FileNotFoundException, and an existing non-directory raises a
    // plain IOException.
    if (!directory.exists()) {
      throw new FileNotFoundException(
              "Directory " + directory.getAbsolutePath() + " doesn't exist on server.");
    }
    if (!directory.isDirectory()) {
      throw new IOException("Specified path " + directory.getAbsolutePath() + " is not a directory");
    }
    // Lists only direct children that match the pattern, with no recursion. listFiles returns null
    // on an I/O error, and then an empty list is returned instead of failing.
    File[] files = directory.listFiles(new WildcardFileFilter(filenamePattern));
    if (files != null) {
      result.addAll(getDirectoryItems(Arrays.asList(files)));
    }
    return result;
  }

  /**
   * Windows is detected by the os.name prefix alone.
   */
  protected boolean isWindows() {
    return System.getProperty("os.name").startsWith("Windows");
  }

}
