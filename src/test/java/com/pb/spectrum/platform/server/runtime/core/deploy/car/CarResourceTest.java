package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.component.resource.ApplicationContextResourceMetadata;
import com.g1.dcg.component.resource.ResourceManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.remote.EchoComponent;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/** Archives that declare resources and remote components, deployed by dropping them in the deploy folder. */
class CarResourceTest {

    private static ConfigurableApplicationContext ctx;
    private static ProductResourceRuntimeManagerImpl runtime;

    @BeforeAll
    static void start() {
        ctx = RuntimeServer.start();
        runtime = ctx.getBean(ProductResourceRuntimeManagerImpl.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void archiveThatDeclaresAResourceGetsAManagerOfItsResources() throws Exception {
        File car = drop("i14bResources", "<bean id=\"resources\" class=\"" + Metadata.class.getName() + "\"/>");
        ResourceManager manager = Probe.await("i14bResources").getBean("resources", ResourceManager.class);

        runtime.createProductResource(config("i14bResources", "i14bModule", "r1", Map.of("greeting", "hello")));
        assertEquals("hello from r1", manager.get("r1").get("greeting"));
        runtime.updateProductResource(config("i14bResources", "i14bModule", "r1", Map.of("greeting", "bye")));
        assertEquals("bye from r1", manager.get("r1").get("greeting"));
        assertEquals(List.of("r1"), manager.listNames());
        runtime.deleteProductResource(new ProductResourceIdentifier("i14bResources", "i14bModule", "r1"));
        assertTrue(manager.listNames().isEmpty());

        Files.delete(car.toPath());
        CarDeploymentTest.await(() -> !Probe.contexts.containsKey("i14bResources"));
        assertThrows(ProductResourceRuntimeException.class,
                () -> runtime.createProductResource(config("i14bResources", "i14bModule", "r2", Map.of("greeting", "x"))));
    }

    /** A remote component bean of the archive, and one run as a resource of a declared remote module. */
    @Test
    void remoteComponentsOfAnArchiveRunInChildProcessesThatEndWithIt() throws Exception {
        File car = drop("i14bRemote", "<bean id=\"echo\" class=\"" + EchoComponent.class.getName() + "\"/>"
                + "<bean id=\"echoes\" class=\"" + RemoteBeanMetadata.class.getName() + "\"><property name=\"name\" value=\"i14bEchoes\"/>"
                + "<property name=\"module\" value=\"i14bEchoModule\"/><property name=\"beanClass\" value=\""
                + EchoComponent.class.getName() + "\"/></bean>");
        ApplicationContext context = Probe.await("i14bRemote");
        long pid = context.getBean("echo", EchoComponent.class).pid(0);

        ProductResourceConfiguration config = config("i14bRemote", "i14bEchoModule", "e1", Map.of());
        config.setMaxActive(1);
        runtime.createProductResource(config);
        ResourceManager echoes = context.getBean("echoes", ResourceManager.class);
        long resourcePid = ((EchoComponent) echoes.get("e1").get("default")).pid(0);

        for (long child : new long[] {pid, resourcePid}) {
            assertEquals(ProcessHandle.current().pid(),
                    ProcessHandle.of(child).flatMap(ProcessHandle::parent).map(ProcessHandle::pid).orElse(-1L));
        }
        Files.delete(car.toPath());
        for (long child : new long[] {pid, resourcePid}) {
            ProcessHandle.of(child).ifPresent(process -> process.onExit().orTimeout(30, TimeUnit.SECONDS).join());
        }
    }

    private static ProductResourceConfiguration config(String product, String module, String name, Map<String, String> properties) {
        ProductResourceConfiguration config = new ProductResourceConfiguration();
        config.setId(new ProductResourceIdentifier(product, module, name));
        config.setProperties(properties);
        return config;
    }

    private static File drop(String name, String beans) throws Exception {
        String xml = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
                + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
                + beans + "<bean class=\"" + Probe.class.getName() + "\"/></beans>";
        File built = CarDeploymentTest.jar(new File(RuntimeSystemUtils.DEPLOY_DIR, "../" + name + ".car"), "{\"name\": \"" + name + "\"}", xml);
        File target = new File(RuntimeSystemUtils.DEPLOY_DIR, name + ".car");
        Files.move(built.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    /** The module's application-context resources, read from a Spring XML of the test class path. */
    public static class Metadata implements ApplicationContextResourceMetadata {
        public String getResourceName() { return "i14/greeting-resource.xml"; }
        public String getModuleName() { return "i14bModule"; }
        public String getDisplayName() { return "i14b resources"; }
    }

    /** A bean of the archives that hands their deployed context to the test, and forgets it when it is closed. */
    public static class Probe implements ApplicationContextAware, org.springframework.beans.factory.DisposableBean {
        static final Map<String, ApplicationContext> contexts = new ConcurrentHashMap<>();
        private String name;

        public void setApplicationContext(ApplicationContext context) {
            name = context.getDisplayName().split(" ")[1];
            contexts.put(name, context);
        }

        public void destroy() {
            contexts.remove(name);
        }

        static ApplicationContext await(String name) throws InterruptedException {
            CarDeploymentTest.await(() -> contexts.containsKey(name));
            return contexts.get(name);
        }
    }
}
