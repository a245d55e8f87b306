package com.pb.spectrum.api.product.service;

/**
 * Service manager offered to CAR beans as {@code Platform.ProductServiceManager}.
 */
public interface ProductServiceManager {
}
