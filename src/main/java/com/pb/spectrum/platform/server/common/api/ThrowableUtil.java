package com.pb.spectrum.platform.server.common.api;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ThrowableUtil {

    /** The innermost cause of the chain (the throwable itself when it has none); null for null. */
    public static Throwable getRootCause(Throwable throwable) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable root = throwable;
        while (root != null && root.getCause() != null && seen.add(root)) {
            root = root.getCause();
        }
        return root;
    }
}
