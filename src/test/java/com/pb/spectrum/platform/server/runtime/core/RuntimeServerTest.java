package com.pb.spectrum.platform.server.runtime.core;

import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import javax.management.ObjectName;
import java.lang.management.ManagementFactory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeServerTest {

    @Test
    void startsEveryManagerAndExportsThemOverJmx() throws Exception {
        ConfigurableApplicationContext context = RuntimeServer.start();
        try {
            assertTrue(((org.springframework.context.SmartLifecycle) context.getBean(TypeRuntimeManager.class)).isRunning());
            for (String manager : new String[] {"StageRuntimeManager", "ServiceRuntimeManager", "JobRuntimeManager",
                    "JdbcDataSourceRuntimeManager", "FileServerRuntimeManager", "TypeRuntimeManager"}) {
                assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
                        new ObjectName("com.pb.spectrum.platform.runtime:manager=" + manager)), manager);
            }
            assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
                    new ObjectName("com.pb.spectrum.platform.common:manager=Product Data Import Directories")));
        } finally {
            context.close();
        }
        assertFalse(context.isActive());
    }
}
