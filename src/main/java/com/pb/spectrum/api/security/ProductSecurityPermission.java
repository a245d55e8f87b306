package com.pb.spectrum.api.security;

public enum ProductSecurityPermission {
    READ,
    EXECUTE
}
