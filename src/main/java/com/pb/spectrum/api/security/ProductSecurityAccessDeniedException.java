/*
 * An access-denied error naming the user, the permission and the object.
 */
package com.pb.spectrum.api.security;

import org.springframework.security.access.AccessDeniedException;

public class ProductSecurityAccessDeniedException extends AccessDeniedException {
    private static final long serialVersionUID = 1L;

    public ProductSecurityAccessDeniedException(String username, String id, String typeName,
            ProductSecurityPermission permission) {
        // For example, user guest, id 7, type flow and READ give "User guest lacks READ permission
        // on flow 7".
        super("User " + username + " lacks " + permission + " permission on " + typeName + " " + id);
    }
}
