package com.g1.dcg.server.security;

import com.pb.spectrum.platform.server.common.streaming.StreamingService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Access to the user of the current thread.
 */
public class SecurityHelper {

    private static final SecurityHelper INSTANCE = new SecurityHelper();

    public static SecurityHelper getInstance() {
        return INSTANCE;
    }

    public static final String SYSTEM_USER = "system";

    private final ThreadLocal<String[]> user = ThreadLocal.withInitial(() -> new String[] {SYSTEM_USER});

    public String getLoggedInUsername() {
        return user.get()[0];
    }

    /** The roles of the current thread's user. */
    public String[] getLoggedInRoles() {
        String[] names = user.get();
        return java.util.Arrays.copyOfRange(names, 1, names.length);
    }

    /** Makes the user (with its roles) the user of the current thread; null goes back to the system user. */
    public void setLoggedInUser(String username, String... roles) {
        if (username == null) {
            user.remove();
            return;
        }
        String[] names = new String[roles.length + 1];
        names[0] = username;
        System.arraycopy(roles, 0, names, 1, roles.length);
        user.set(names);
    }

    /**
     * Gives the streaming service the system user's credentials for its requests: the servers of
     * one cluster sign each other in as the administrator that the start names (g1.admin.user and
     * g1.admin.password, admin/admin by default, as the security stand-in's users).
     */
    public void authenticateAsSystem(StreamingService service) {
        String credentials = System.getProperty("g1.admin.user", "admin") + ":" + System.getProperty("g1.admin.password", "admin");
        service.setAuthString("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
