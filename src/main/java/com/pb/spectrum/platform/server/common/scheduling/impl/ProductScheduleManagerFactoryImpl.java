/*
 * Caches one schedule manager per product name in a concurrent map. create returns the cached
 * manager or makes an empty one, and remove drops it so that a later create makes a new one.
 */
package com.pb.spectrum.platform.server.common.scheduling.impl;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.platform.server.common.scheduling.ProductScheduleManagerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.support.GenericApplicationContext;

/** One schedule manager per product, kept until the product's CAR is undeployed. */
public class ProductScheduleManagerFactoryImpl implements ProductScheduleManagerFactory {

    private final Map<String, ProductScheduleManager> managers = new ConcurrentHashMap<>();

    @Override
    public ProductScheduleManager create(String product, GenericApplicationContext appContext) {
        // computeIfAbsent checks and inserts atomically, so concurrent creates for one product get
        // the same manager; the application context goes unused.
        return managers.computeIfAbsent(product, p -> new ProductScheduleManager() {
        });
    }

    @Override
    public void remove(String product) {
        managers.remove(product);
    }
}
