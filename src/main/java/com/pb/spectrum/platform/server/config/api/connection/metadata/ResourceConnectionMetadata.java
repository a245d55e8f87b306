package com.pb.spectrum.platform.server.config.api.connection.metadata;

/** The resource connections that a module archive declares. */
public class ResourceConnectionMetadata {
}
