package com.pb.spectrum.api.event;

/**
 * Product event manager offered to CAR beans as {@code Platform.ProductEventManager}.
 */
public interface ProductEventManager {
}
