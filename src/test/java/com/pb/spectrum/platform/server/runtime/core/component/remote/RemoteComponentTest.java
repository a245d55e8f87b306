/*
 * Tests that beans marked as remote components run in child processes of the server. All tests
 * share one RuntimeServer context and a ModuleInfo that points at a temporary folder.
 * moduleContext assembles a module context the way a CAR deployment would, so calls on the
 * EchoComponent bean run in spawned processes, with maxActive varied between tests. The tests
 * check that results and exceptions cross the process boundary, that parallel calls use separate
 * processes which end when the context or the resource closes, and that a class the child cannot
 * load fails setup quickly.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerSetupException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

class RemoteComponentTest {

    private static ConfigurableApplicationContext server;
    private static ModuleInfo module;

    @BeforeAll
    static void start() throws Exception {
        server = RuntimeServer.start();
        // The module path handed to the remote component code; the system properties are empty.
        Path dir = Files.createTempDirectory("remote-module");
        module = new ModuleInfo() {
            public String getModulePath() {
                return dir.toString();
            }

            public Properties getSystemProperties() {
                return new Properties();
            }
        };
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** A module's context as a CAR deployment makes it: the aspect, the module, the remote component post-processor. */
    private GenericApplicationContext moduleContext(int maxActive) {
        // The server context is the parent, so its beans stay reachable from the module.
        GenericApplicationContext context = new GenericApplicationContext(server);
        context.getBeanFactory().registerSingleton(RemoteComponentPostProcessor.REMOTE_COMPONENT_ASPECT_NAME,
                server.getBean(RemoteComponentAspect.class));
        context.getBeanFactory().registerSingleton("CAR.ModuleInfo", module);
        // Added before the echo bean is registered and the context refreshed, so it sees echo when
        // the bean is created; maxActive is the value the tests set to 2 or 1.
        context.getBeanFactory().addBeanPostProcessor(new RemoteComponentPostProcessor("test", context, maxActive, new VMInfo()));
        context.registerBean("echo", EchoComponent.class);
        context.refresh();
        return context;
    }

    @Test
    void callsRunInSpawnedProcessesThatEndWithTheContext() throws Exception {
        GenericApplicationContext context = moduleContext(2);
        EchoComponent echo = context.getBean(EchoComponent.class);
        assertEquals("abab", echo.repeat("ab", 2));
        // 3 << 20 is 3,145,728 characters, which the child sends back whole.
        assertEquals("x".repeat(3 << 20), echo.repeat("x", 3 << 20), "larger than the mapped buffers");
        // The child's exception arrives with the same type and the same message.
        IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> echo.repeat("a", -1));
        assertEquals("negative: -1", thrown.getMessage());

        Set<Long> pids = ConcurrentHashMap.newKeySet();
        // Each call sleeps 1500 ms in the child, so the two calls overlap and must be served by
        // different processes.
        CompletableFuture<?> first = CompletableFuture.runAsync(() -> pids.add(call(echo)));
        CompletableFuture<?> second = CompletableFuture.runAsync(() -> pids.add(call(echo)));
        CompletableFuture.allOf(first, second).join();
        assertEquals(2, pids.size(), "two calls at once use two processes");
        for (long pid : pids) {
            // Gives -1 when the process or its parent cannot be found, which fails the check.
            assertTrue(ProcessHandle.of(pid).flatMap(ProcessHandle::parent).map(ProcessHandle::pid)
                    .orElse(-1L) == ProcessHandle.current().pid(), "a child of the server");
        }

        context.close();
        for (long pid : pids) {
            // Waits up to 20 s for each child to exit after close; a timeout makes join throw and
            // fails the test, and processes already gone are skipped by ifPresent.
            ProcessHandle.of(pid).ifPresent(process -> process.onExit().orTimeout(20, TimeUnit.SECONDS).join());
        }
    }

    @Test
    void closingAResourceEndsItsProcess() throws Throwable {
        GenericApplicationContext module = moduleContext(1);
        RemoteBeanMetadata metadata = new RemoteBeanMetadata();
        metadata.setBeanClass(EchoComponent.class);
        RemoteComponentApplicationContextResourceController controller = new RemoteComponentApplicationContextResourceController();
        controller.setParentApplicationContext(module);
        controller.setClassLoader(EchoComponent.class.getClassLoader());
        controller.setRemoteBeanMetadata(metadata);
        controller.setProductName("test");
        // maxActive is 1 with a fresh VMInfo; the resource's default entry is the remote
        // EchoComponent.
        Resource resource = controller.create("echo-resource", new Properties(), 1, new VMInfo());

        // pid(0) returns at once with the child's pid.
        long pid = ((EchoComponent) resource.get("default")).pid(0);
        assertNotEquals(ProcessHandle.current().pid(), pid);

        controller.close(resource);
        ProcessHandle.of(pid).ifPresent(process -> process.onExit().orTimeout(20, TimeUnit.SECONDS).join());
        module.close();
    }

    /**
     * Wraps InterruptedException so that the call fits the Runnable passed to runAsync.
     */
    private static long call(EchoComponent echo) {
        try {
            return echo.pid(1500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aComponentClassMissingInTheProcessIsASetupFailure() throws Exception {
        Class<?> generated;
        // Reads Plain's class bytes from the classpath resource named after the class.
        try (InputStream in = Plain.class.getResourceAsStream("/" + Plain.class.getName().replace('.', '/') + ".class")) {
            byte[] bytes = in.readAllBytes();
            // A loader whose parent is the bootstrap loader defines the class from those bytes, so
            // the class has no code source.
            generated = new ClassLoader(null) {
                Class<?> define() {
                    return defineClass(Plain.class.getName(), bytes, 0, bytes.length);
                }
            }.define();
        }
        RemoteBeanMetadata metadata = new RemoteBeanMetadata();
        metadata.setName("missing");
        metadata.setBeanClass(generated);
        // The factory bean named CAR.MethodInvokerFactory in the server context.
        MethodInvokerFactory factory = server.getBean("CAR.MethodInvokerFactory", MethodInvokerFactory.class);
        long started = System.nanoTime();
        assertThrows(MethodInvokerSetupException.class,
                () -> factory.create("missing", "test", module, metadata, new Properties(), 1, new VMInfo()));
        // 60_000_000_000 ns is 60 s.
        assertTrue(System.nanoTime() - started < 60_000_000_000L, "well within the factory's wait");
    }

    /** Loaded in the test from its bytes, without a code source: the spawned process cannot find it. */
    public static class Plain {
    }
}
