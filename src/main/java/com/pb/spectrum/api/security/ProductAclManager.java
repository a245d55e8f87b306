package com.pb.spectrum.api.security;

/**
 * ACL manager offered to CAR beans as {@code Platform.ProductAclManager}.
 */
public interface ProductAclManager {
}
