/*
 * Starts one runtime server and drops CAR archives whose Spring beans file always includes Probe.
 * When an archive's context starts, Probe stores it in a static map under the archive name; when
 * the context closes, Probe removes it. Tests wait on that map to know an archive is deployed or
 * gone, then fetch beans from its context. They cover product resources created through the
 * runtime manager, remote components running in child JVMs, connection creation through a module's
 * configurator, expiration reporting and context resources built from an archive entry. The
 * archive helpers and await come from CarDeploymentTest.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.resource.ApplicationContextResourceMetadata;
import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.g1.dcg.platform.context.ContextResourceManagerFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.remote.EchoComponent;
import com.pb.spectrum.platform.server.runtime.core.connection.impl.ResourceConnectionRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.JdbcDataSourceRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.expiration.ExpirationRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/** Archives that declare resources and remote components, deployed by dropping them in the deploy folder. */
class CarResourceTest {

    /**
     * Shared by all tests, set in start and closed in stop.
     */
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
        // The "resources" bean is declared with the Metadata class yet fetched as a
        // ResourceManager.
        File car = drop("carResources", "<bean id=\"resources\" class=\"" + Metadata.class.getName() + "\"/>");
        ResourceManager manager = Probe.await("carResources").getBean("resources", ResourceManager.class);

        // The value read back joins the configured greeting with the resource name, for example
        // "hello" and r1 give "hello from r1". An update changes it in the manager already held.
        runtime.createProductResource(config("carResources", "carModule", "r1", Map.of("greeting", "hello")));
        assertEquals("hello from r1", manager.get("r1").get("greeting"));
        runtime.updateProductResource(config("carResources", "carModule", "r1", Map.of("greeting", "bye")));
        assertEquals("bye from r1", manager.get("r1").get("greeting"));
        assertEquals(List.of("r1"), manager.listNames());
        runtime.deleteProductResource(new ProductResourceIdentifier("carResources", "carModule", "r1"));
        assertTrue(manager.listNames().isEmpty());

        Files.delete(car.toPath());
        // After Probe forgets the context the product has no deployed archive, so creating a
        // resource for it must fail.
        CarDeploymentTest.await(() -> !Probe.contexts.containsKey("carResources"));
        assertThrows(ProductResourceRuntimeException.class,
                () -> runtime.createProductResource(config("carResources", "carModule", "r2", Map.of("greeting", "x"))));
    }

    /**
     * A remote component bean of the archive, whose pool an update of its resource widens, and one run as a
     * resource of a declared remote module with the VM settings of its configuration.
     */
    @Test
    void remoteComponentsOfAnArchiveRunInChildProcessesThatEndWithIt() throws Exception {
        // "echo" is a remote component bean. "echoes" is RemoteBeanMetadata that declares the
        // module carEchoModule with EchoComponent as its bean class, so that module's resources
        // are echo components.
        File car = drop("carRemote", "<bean id=\"echo\" class=\"" + EchoComponent.class.getName() + "\"/>"
                + "<bean id=\"echoes\" class=\"" + RemoteBeanMetadata.class.getName() + "\"><property name=\"name\" value=\"carEchoes\"/>"
                + "<property name=\"module\" value=\"carEchoModule\"/><property name=\"beanClass\" value=\""
                + EchoComponent.class.getName() + "\"/></bean>");
        ApplicationContext context = Probe.await("carRemote");
        EchoComponent echo = context.getBean("echo", EchoComponent.class);
        // pid reports the id of the process that served the call, checked below against parent
        // processes.
        long pid = echo.pid(0);

        ProductResourceConfiguration config = config("carRemote", "carEchoModule", "e1", Map.of());
        // maxActive 1, override, 96 MB of memory and one Java property. The assertion below
        // expects them on the child's command line as "-Xmx96m" and "-Dcar.property=on".
        config.setMaxActive(1);
        config.setOverride(true);
        config.setMaximumMemory(96);
        config.setJavaProperties(Map.of("car.property", "on"));
        runtime.createProductResource(config);
        ResourceManager echoes = context.getBean("echoes", ResourceManager.class);
        // The resource e1 holds its component under "default".
        long resourcePid = ((EchoComponent) echoes.get("e1").get("default")).pid(0);
        List<String> args = List.of(ProcessHandle.of(resourcePid).orElseThrow().info().arguments().orElseThrow());
        assertTrue(args.contains("-Xmx96m") && args.contains("-Dcar.property=on"), args.toString());

        // An empty module with the name "echo" addresses the archive's own echo bean. Raising its
        // maxActive to 2 lets two calls run at once.
        ProductResourceConfiguration pool = config("carRemote", "", "echo", Map.of());
        pool.setMaxActive(2);
        runtime.updateProductResource(pool);
        // invokeAll starts both calls together and waits for both. The Set keeps distinct pids, so
        // two entries prove two child processes.
        ExecutorService callers = Executors.newFixedThreadPool(2);
        Callable<Long> call = () -> echo.pid(1500);
        Set<Long> children = new HashSet<>();
        for (Future<Long> result : callers.invokeAll(List.of(call, call))) {
            children.add(result.get());
        }
        callers.shutdown();
        assertEquals(2, children.size(), "two calls at once run in two child processes");

        // Every child seen, including the first echo and the e1 resource, must have this JVM as
        // its parent.
        children.addAll(List.of(pid, resourcePid));
        for (long child : children) {
            assertEquals(ProcessHandle.current().pid(),
                    ProcessHandle.of(child).flatMap(ProcessHandle::parent).map(ProcessHandle::pid).orElse(-1L));
        }
        Files.delete(car.toPath());
        // Each child must exit within 30 s after the archive is deleted. Otherwise join throws a
        // CompletionException wrapping the timeout.
        for (long child : children) {
            ProcessHandle.of(child).ifPresent(process -> process.onExit().orTimeout(30, TimeUnit.SECONDS).join());
        }
    }

    /** A module creates a connection of a JDBC driver's type through its Platform.ResourceConnectionConfigurator. */
    @Test
    void moduleCreatesAConnectionThatIsListedByTypeAndTested() throws Exception {
        // Deploys the driver CarDerby directly from the class loader that holds EmbeddedDriver,
        // without any files.
        ctx.getBean(JdbcDataSourceRuntimeManagerImpl.class).deployDriver(new DataSourceDriver(null, "CarDerby", null,
                EmbeddedDriver.class.getName(), null, false, false, List.of(), null, List.of(), EmbeddedDriver.class.getClassLoader()));
        ResourceConnectionType jdbc = new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory", "CarDerby");
        // File.delete returns false when nothing is there, and that result is ignored.
        new File(CommonSystemUtils.CONF_DIR, "resourceconnections/CarDerby.c1.xml").delete(); // left by an earlier run
        // An empty beans string leaves only Probe in the archive's context.
        File car = drop("carConnections", "");
        ResourceConnectionConfigurator configurator = Probe.await("carConnections")
                .getBean("Platform.ResourceConnectionConfigurator", ResourceConnectionConfigurator.class);
        Map<String, Serializable> options = Map.of("url", "jdbc:derby:memory:carConnections;create=true");

        // Creating c1 makes it the only connection listed for CarDerby, and the runtime manager
        // can then test it.
        configurator.createConnection(jdbc, "c1", false, options);
        assertEquals(List.of("c1"), configurator.listConnectionNamesByType("CarDerby"));
        assertTrue(ctx.getBean(ResourceConnectionRuntimeManagerImpl.class).testConnection(jdbc, "c1"));
        // Creating c1 a second time is refused, and so is a null connection type.
        assertThrows(ResourceConnectionException.class, () -> configurator.createConnection(jdbc, "c1", false, options));
        assertThrows(ResourceConnectionException.class, () -> configurator.createConnection(null, "c2", false, options));
        Files.delete(car.toPath());
    }

    /** An expiring bean of an archive is reported while the archive is deployed. */
    @Test
    void expirableBeanOfAnArchiveIsReportedUntilTheArchiveIsRemoved() throws Exception {
        // The licence, five days from expiry, must be among what getRuntimeExpirationInfo(30,
        // true) returns.
        BooleanSupplier reported = () -> ctx.getBean(ExpirationRuntimeManager.class).getRuntimeExpirationInfo(30, true)
                .stream().anyMatch(info -> info.getName().equals("car.licence"));
        File car = drop("carExpiring", "<bean class=\"" + Licence.class.getName() + "\"/>");
        CarDeploymentTest.await(reported);
        Files.delete(car.toPath());
        // The test waits for the context to close before checking, so the report no longer holds
        // the licence.
        CarDeploymentTest.await(() -> !Probe.contexts.containsKey("carExpiring"));
        assertFalse(reported.getAsBoolean());
    }

    /** A context resource of a module, made on a thread that is not the module's, from Spring XML in the archive. */
    @Test
    void contextResourceOfAModuleIsBuiltFromItsArchiveOnAnyThread() throws Exception {
        // Packs the extra entry module/context.xml, whose single bean is the String "hi".
        File car = drop("carContext", "", "module/context.xml",
                beans("<bean id=\"greeting\" class=\"java.lang.String\"><constructor-arg value=\"hi\"/></bean>"));
        ApplicationContext module = Probe.await("carContext");
        // The manager is created on the test thread, from the entry's path, the module name and
        // the module's context.
        ContextResourceManager manager = module.getBean("_contextResourceManagerFactory", ContextResourceManagerFactory.class)
                .create("module/context.xml", "carContext", module);
        // create builds a resource c1 from the XML, and its "greeting" bean reads "hi". It is
        // removed before the archive goes.
        assertEquals("hi", manager.create("c1", Map.of()).getResource("greeting"));
        manager.remove("c1");
        Files.delete(car.toPath());
    }

    /**
     * Builds a configuration with only an identifier of product, module and name plus properties.
     * Tests set the other settings themselves.
     */
    private static ProductResourceConfiguration config(String product, String module, String name, Map<String, String> properties) {
        ProductResourceConfiguration config = new ProductResourceConfiguration();
        config.setId(new ProductResourceIdentifier(product, module, name));
        config.setProperties(properties);
        return config;
    }

    /**
     * Wraps bean definitions in a beans root that names the Spring beans schema.
     */
    private static String beans(String beans) {
        return "<beans xmlns=\"http://www.springframework.org/schema/beans\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
                + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
                + beans + "</beans>";
    }

    /** Also packs the given entries (name, content, …) into the archive. */
    private static File drop(String name, String beans, String... entries) throws Exception {
        // Probe is appended to every archive, so every deployment reports its context.
        String xml = beans(beans + "<bean class=\"" + Probe.class.getName() + "\"/>");
        // The descriptor names the archive, and the archive file is named after it too. Probe
        // expects this name as the second word of the context's display name.
        File built = CarDeploymentTest.jar(new File(RuntimeSystemUtils.DEPLOY_DIR, "../" + name + ".car"), "{\"name\": \"" + name + "\"}", xml, entries);
        File target = new File(RuntimeSystemUtils.DEPLOY_DIR, name + ".car");
        Files.move(built.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    /** The module's application-context resources, read from a Spring XML of the test class path. */
    public static class Metadata implements ApplicationContextResourceMetadata {
        /**
         * A Spring XML on the test class path. "carModule" must match the module used in the
         * tests' resource identifiers.
         */
        public String getResourceName() { return "com/pb/spectrum/platform/server/runtime/core/component/resource/greeting-resource.xml"; }
        public String getModuleName() { return "carModule"; }
        public String getDisplayName() { return "car resources"; }
    }

    /** A module's licence, which expires in five days. */
    public static class Licence implements Expirable {
        public ExpirationInfo getExpirationInfo() {
            // The expiry date is five days after each call.
            return new ExpirationInfo("car.licence", new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(5)));
        }
    }

    /** A bean of the archives that hands their deployed context to the test, and forgets it when it is closed. */
    public static class Probe implements ApplicationContextAware, org.springframework.beans.factory.DisposableBean {
        /**
         * Written when an archive's context starts or closes and read by polling tests, hence a
         * concurrent map. A second context with the same name would replace the entry.
         */
        static final Map<String, ApplicationContext> contexts = new ConcurrentHashMap<>();
        private String name;

        public void setApplicationContext(ApplicationContext context) {
            // Takes the word at index 1 after splitting the display name on spaces. A display name
            // without a space would throw ArrayIndexOutOfBoundsException.
            name = context.getDisplayName().split(" ")[1];
            contexts.put(name, context);
        }

        public void destroy() {
            contexts.remove(name);
        }

        /**
         * Fails the test after about 15 s if the context never appears. Otherwise it returns the
         * stored context.
         */
        static ApplicationContext await(String name) throws InterruptedException {
            CarDeploymentTest.await(() -> contexts.containsKey(name));
            return contexts.get(name);
        }
    }
}
