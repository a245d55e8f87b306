package com.pb.spectrum.api.remoting;

/**
 * Remote manager access offered to CAR beans as {@code Platform.RemoteManagerProxyFactory}.
 */
public interface RemoteManagerProxyFactory {
}
