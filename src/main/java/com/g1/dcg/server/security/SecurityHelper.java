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

    public String getLoggedInUsername() {
        throw new UnsupportedOperationException("Not yet: Start: a main class and one Spring XML that create, wire and start every manager, provider and platform service");
    }

    /**
     * Gives the streaming service the system user's credentials for its requests.
     */
    public void authenticateAsSystem(StreamingService service) {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }
}
