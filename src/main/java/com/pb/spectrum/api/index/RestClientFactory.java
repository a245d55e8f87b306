package com.pb.spectrum.api.index;

/**
 * Index client factory offered to CAR beans as {@code Platform.IndexClientFactory}.
 */
public interface RestClientFactory {
}
