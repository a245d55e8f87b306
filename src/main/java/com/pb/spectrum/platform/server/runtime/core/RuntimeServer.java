package com.pb.spectrum.platform.server.runtime.core;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import java.io.File;

/**
 * Starts the runtime server on the folder named by {@code -Dg1.server.dir}: its folders are made,
 * then the Spring context that creates, wires and starts every manager; the jobs and process flows that a
 * stopped server left unfinished are then failed. SIGTERM closes the context.
 */
public final class RuntimeServer {

    public static final String CONTEXT = "spring/runtime-server.xml";

    private static final Logger logger = LoggerFactory.getLogger(RuntimeServer.class);

    private RuntimeServer() {
    }

    public static ConfigurableApplicationContext start() {
        for (String dir : new String[] {CommonSystemUtils.CONF_DIR, CommonSystemUtils.TMP_DIR,
                RuntimeSystemUtils.CONF_MODULES_DIR, RuntimeSystemUtils.TYPES_DIR, RuntimeSystemUtils.DEPLOY_DIR}) {
            new File(dir).mkdirs();
        }
        ConfigurableApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
        context.getBean(JobRuntimeManager.class).cleanup();
        context.getBean(ProcessFlowRuntimeManager.class).cleanup();
        logger.info("Started {}", String.join(", ", context.getBeanDefinitionNames()));
        return context;
    }

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = start();
        context.registerShutdownHook();
        logger.info("Runtime server started in {}", new File(System.getProperty("g1.server.dir", ".")).getAbsolutePath());
        // The context's threads are daemons: the main thread keeps the server up until SIGTERM.
        Thread.currentThread().join();
    }
}
