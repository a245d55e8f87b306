package com.pb.spectrum.api.security;

/** A permission on a secured object, with its bit in an ACL permission mask. */
public enum ProductSecurityPermission {
    READ(1),
    EXECUTE(32);

    private final int mask;

    ProductSecurityPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
