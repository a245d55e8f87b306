package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory {
    /** The lock named by the key; the same key gives the same lock. */
    Lock createLock(String key);
}
