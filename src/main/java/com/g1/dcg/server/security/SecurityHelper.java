package com.g1.dcg.server.security;

import com.pb.spectrum.platform.server.common.streaming.StreamingService;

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
     * Gives the streaming service the system user's credentials for its requests.
     */
    public void authenticateAsSystem(StreamingService service) {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }
}
