/*
 * Answers permission checks from in-memory settings: registerType marks ACL types as secured or
 * not, and setSidDefaults stores a mask per user or role and type. Both hasPermission forms and
 * the collection filter go through isGranted, which reads the logged-in user and roles from
 * SecurityHelper. authenticate checks a separate password map.
 */
package com.pb.spectrum.api.security.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in service's permission checks: ACL types and the default permissions of
 * users (principals) and roles are kept in memory. The system user holds every permission, and a
 * type that is not registered or not secured is open to everyone. Sign-in checks a user's password against the users
 * that the start names.
 */
public class ProductSecurityManagerImpl implements ProductSecurityManager, ProductAclManager, AclSecurityHelper,
        AclConfigurationProvider {

    private final Map<String, Boolean> securedTypes = new ConcurrentHashMap<>();
    /**
     * Masks are keyed by key(), so a user and a role with the same name stay apart.
     */
    private final Map<String, Integer> sidDefaults = new ConcurrentHashMap<>();
    private Map<String, String> users = Map.of();

    /** Users and their passwords. */
    public void setUsers(Map<String, String> users) {
        this.users = users;
    }

    public boolean authenticate(String username, String password) {
        // A null password fails, and so does an unknown user, because the lookup then gives null.
        return password != null && password.equals(users.get(username));
    }

    @Override
    public void registerType(String typeName, int permissionMask, boolean secured) {
        securedTypes.put(typeName, secured);
    }

    @Override
    public void setSidDefaults(String sid, boolean principal, String typeName, int permissionMask) {
        // A later call for the same sid, kind and type replaces the earlier mask.
        sidDefaults.put(key(sid, principal, typeName), permissionMask);
    }

    @Override
    public boolean hasPermission(String id, String typeName, ProductSecurityPermission permission) {
        // The object id takes no part; the answer depends on the type and the permission's bits.
        return isGranted(typeName, permission.getMask());
    }

    @Override
    public boolean hasPermission(Serializable objectId, String type, SpectrumPermission permission) {
        return isGranted(type, permission.getMask());
    }

    @Override
    public void filterCollection(Collection<?> collection, String typeName, ProductSecurityPermission permission,
            IdRetrievalStrategy idRetrievalStrategy) {
        // removeIf needs a mutable collection; each element's id is passed through String.valueOf.
        collection.removeIf(element -> !hasPermission(String.valueOf(idRetrievalStrategy.getId(element)), typeName,
                permission));
    }

    private boolean isGranted(String typeName, int mask) {
        SecurityHelper helper = SecurityHelper.getInstance();
        if (SecurityHelper.SYSTEM_USER.equals(helper.getLoggedInUsername())
                || !securedTypes.getOrDefault(typeName, false)) {
            return true;
        }
        // Starts from the user's own mask, then ORs in each role's mask; a missing entry adds 0.
        int granted = sidDefaults.getOrDefault(key(helper.getLoggedInUsername(), true, typeName), 0);
        for (String role : helper.getLoggedInRoles()) {
            granted |= sidDefaults.getOrDefault(key(role, false, typeName), 0);
        }
        // Any shared bit grants access: user mask 1 and role mask 32 give 33, and 33 & 1 (READ) is
        // nonzero.
        return (granted & mask) != 0;
    }

    private static String key(String sid, boolean principal, String typeName) {
        // For example, user admin and type flow give "user:admin/flow".
        return (principal ? "user:" : "role:") + sid + "/" + typeName;
    }
}
