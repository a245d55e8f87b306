package com.pb.spectrum.platform.server.common.security.acl;

public enum SpectrumPermission {
    CREATE,
    WRITE
}
