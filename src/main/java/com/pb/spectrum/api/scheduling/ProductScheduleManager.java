package com.pb.spectrum.api.scheduling;

/**
 * Schedule manager of one product, offered to CAR beans as {@code Platform.ProductScheduleManager}.
 */
public interface ProductScheduleManager {
}
