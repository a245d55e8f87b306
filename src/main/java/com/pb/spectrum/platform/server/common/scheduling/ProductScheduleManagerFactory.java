package com.pb.spectrum.platform.server.common.scheduling;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;

import org.springframework.context.support.GenericApplicationContext;

/** Keeps one schedule manager per product (a deployed CAR). */
public interface ProductScheduleManagerFactory {

    ProductScheduleManager create(String product, GenericApplicationContext appContext);

    void remove(String product);
}
