package com.pb.spectrum.platform.server.runtime.api.connection.fileserver;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;

/** The resource connection factory of file servers; its class name keys their registrations. */
public interface FileServerResourceConnectionFactory extends ResourceConnectionFactory {
}
