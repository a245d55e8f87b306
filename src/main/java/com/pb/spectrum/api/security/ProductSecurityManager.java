package com.pb.spectrum.api.security;

import java.util.Collection;

public interface ProductSecurityManager {
    /** Whether the logged-in user holds the permission on the object of that ACL type. */
    boolean hasPermission(String id, String typeName, ProductSecurityPermission permission);

    /** Removes the elements on which the logged-in user lacks the permission. */
    void filterCollection(Collection<?> collection, String typeName, ProductSecurityPermission permission,
            IdRetrievalStrategy idRetrievalStrategy);
}
