package com.pb.spectrum.platform.server.common.streaming.impl;

import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;

/** Makes the streaming services that reach another server's streams over HTTP. */
public class StreamingServiceFactoryImpl implements StreamingServiceFactory {

    @Override
    public StreamingService create(String host, int port, boolean secure) {
        return new StreamingServiceImpl((secure ? "https" : "http") + "://" + host + ":" + port + StreamingServiceImpl.CONTEXT);
    }
}
