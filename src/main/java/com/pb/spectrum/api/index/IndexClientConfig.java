package com.pb.spectrum.api.index;

/**
 * Index client configuration offered to CAR beans as {@code Platform.IndexClientConfig}.
 */
public interface IndexClientConfig {
}
