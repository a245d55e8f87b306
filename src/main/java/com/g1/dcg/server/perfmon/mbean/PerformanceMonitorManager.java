package com.g1.dcg.server.perfmon.mbean;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the performance monitors of this server and of its remote component processes. The
 * monitors of this server log their times; a remote process logs its own, so adding one is noted.
 */
public final class PerformanceMonitorManager {

    private static final Logger logger = LoggerFactory.getLogger(PerformanceMonitorManager.class);

    private PerformanceMonitorManager() {
    }

    public static void addRemoteMonitor(MethodInvokerController controller) {
        logger.debug("Remote component process monitored: {}", controller);
    }
}
