/*
 * Hands out one reentrant lock per key and keeps it for the factory's lifetime.
 */
package com.pb.spectrum.api.persistence.lock.impl;

import com.pb.spectrum.api.persistence.lock.LockFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** One in-process lock per key (the cluster has one node). */
public class LockFactoryImpl implements LockFactory {

    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    @Override
    public Lock createLock(String key) {
        // computeIfAbsent is atomic here, so threads racing on one key get the same lock; a null
        // key throws.
        return locks.computeIfAbsent(key, k -> new ReentrantLock());
    }
}
