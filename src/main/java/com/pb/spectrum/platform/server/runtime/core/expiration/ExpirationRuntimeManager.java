package com.pb.spectrum.platform.server.runtime.core.expiration;

import com.g1.dcg.component.ExpirationInfo;

import java.util.Collection;

/** Expiration information of the registered beans that are Expirable. */
public interface ExpirationRuntimeManager {
    Collection<ExpirationInfo> getRuntimeExpirationInfo(int daysToExpire, boolean removeOkay);
}
