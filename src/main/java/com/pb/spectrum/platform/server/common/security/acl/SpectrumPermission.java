package com.pb.spectrum.platform.server.common.security.acl;

/** A permission on a secured object, with its bit in an ACL permission mask. */
public enum SpectrumPermission {
    CREATE(4),
    WRITE(2);

    private final int mask;

    SpectrumPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
