package com.pb.spectrum.platform.server.config.api.acl;

/** Registers ACL types and the default permissions of security identities on them. */
public interface AclConfigurationProvider {

    void registerType(String typeName, int permissionMask, boolean secured);

    void setSidDefaults(String sid, boolean principal, String typeName, int permissionMask);
}
