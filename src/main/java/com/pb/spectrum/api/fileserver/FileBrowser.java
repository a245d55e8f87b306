package com.pb.spectrum.api.fileserver;

/**
 * File browser offered to CAR beans as {@code Platform.FileBrowser}.
 */
public interface FileBrowser {
}
