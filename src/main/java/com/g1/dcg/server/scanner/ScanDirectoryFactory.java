/*
 * Makes a scanner for the given directory; its start and stop control the polling.
 */
package com.g1.dcg.server.scanner;

import java.io.File;

public interface ScanDirectoryFactory {

    ScanDirectory createScanDirectory(File directory);
}
