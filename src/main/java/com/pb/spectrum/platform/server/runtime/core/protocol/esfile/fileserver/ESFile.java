package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver;

/**
 * Constant values for the esfile protocol.
 */
public interface ESFile {

  /**
   * The protocol for a file.
   */
  String ESFILE_PROTOCOL = "esfile";

  /*
   * Host name of the local file server
   */
  String LOCAL_FILE_SERVER_HOST = "localhost";
}
