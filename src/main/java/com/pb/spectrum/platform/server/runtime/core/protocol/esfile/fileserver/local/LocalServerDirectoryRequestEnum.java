/*
 * Request kinds, with and without mounts, that key the factory's strategy map.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

public enum LocalServerDirectoryRequestEnum {
  NO_MOUNT_ROOT_REQUEST, NO_MOUNT_NON_ROOT_REQUEST, NO_MOUNT_URN_REQUEST, MOUNT_NON_ROOT_REQUEST,
  MOUNT_ROOT_REQUEST;

}
