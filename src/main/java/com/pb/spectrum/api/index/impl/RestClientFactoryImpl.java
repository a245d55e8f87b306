package com.pb.spectrum.api.index.impl;

import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;

/** The index client factory and its configuration, offered to CAR beans as {@code Platform.IndexClient*}. */
public class RestClientFactoryImpl implements RestClientFactory, IndexClientConfig {
}
