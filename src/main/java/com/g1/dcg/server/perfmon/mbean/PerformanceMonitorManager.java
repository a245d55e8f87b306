package com.g1.dcg.server.perfmon.mbean;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerController;

/**
 * Collects the performance monitors of this server and of its remote component processes.
 */
public final class PerformanceMonitorManager {

    private PerformanceMonitorManager() {
    }

    public static void addRemoteMonitor(MethodInvokerController controller) {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }
}
