package com.g1.dcg.server.perfmon;

public final class MonitorFactory {

    private MonitorFactory() {
    }

    /**
     * Starts measuring under the given name.
     */
    public static Monitor start(String name) {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }
}
