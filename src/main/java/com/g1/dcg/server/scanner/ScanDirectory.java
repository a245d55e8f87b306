package com.g1.dcg.server.scanner;

import java.io.File;

/**
 * Polls a directory and hands its new, changed and removed entries to deployers.
 */
public interface ScanDirectory {

    void start();

    void stop();

    File getDirectory();
}
