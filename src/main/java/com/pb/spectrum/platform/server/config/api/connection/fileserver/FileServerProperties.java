package com.pb.spectrum.platform.server.config.api.connection.fileserver;

import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;

/** The properties that a file server resource connection offers. */
public interface FileServerProperties {

    PropertyMetadata URL = new PropertyMetadata("url");
}
