package com.pb.spectrum.platform.server.common.logging;

/**
 * The logging filter of spawned remote-component JVMs; the first commit only puts its jar on their
 * class path. Its filtering comes with the remote-components issue.
 */
public class LogbackFilter {
}
