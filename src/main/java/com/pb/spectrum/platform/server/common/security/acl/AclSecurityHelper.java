package com.pb.spectrum.platform.server.common.security.acl;

import java.io.Serializable;

/** Permission checks of the current user against the ACLs. */
public interface AclSecurityHelper {

    /** Whether the current user holds the permission on the object (null: on the type as a whole). */
    boolean hasPermission(Serializable objectId, String type, SpectrumPermission permission);
}
