/*
 * Exercises product resources across the runtime manager and the per-module resource managers. All
 * tests share one server context and one car child context, which holds a stub remote component
 * aspect; manager(module) builds the manager a CAR would get for greeting-resource.xml in product
 * testProduct. The tests change resources through ProductResourceRuntimeManagerImpl or the
 * configuration provider, then check what the module's manager returns, how the user set on
 * SecurityHelper limits access, how resources registered earlier are taken over, and how context
 * resources and their dynamic stages are removed. Each test uses its own module name.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ApplicationContextResourceMetadata;
import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.g1.dcg.platform.context.ContextResourceManagerFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.context.impl.ApplicationContextResourceManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class ProductResourceTest {

    private static ConfigurableApplicationContext ctx;
    private static ProductResourceRuntimeManagerImpl runtime;
    /** Stands for a CAR's context: the parent of its resources, holding the remote component aspect. */
    private static GenericApplicationContext car;

    @BeforeAll
    static void start() {
        ctx = RuntimeServer.start();
        runtime = ctx.getBean(ProductResourceRuntimeManagerImpl.class);
        car = new GenericApplicationContext(ctx);
        // The stub keeps no invokers: set ignores its arguments, and get and remove return null.
        car.getBeanFactory().registerSingleton("remoteComponentAspect", new RemoteComponentAspect() {
            public void setMethodInvoker(MethodInvoker invoker, Object bean) { }
            public MethodInvoker getMethodInvoker(Object bean) { return null; }
            public MethodInvoker removeMethodInvoker(Object bean) { return null; }
        });
        // Refreshed once; every manager built below uses it as its parent.
        car.refresh();
    }

    @AfterAll
    static void stop() {
        car.close();
        ctx.close();
    }

    /** The manager a CAR gets for a module that declares application-context resources. */
    private static ResourceManagerImpl manager(String module) {
        // Wires the factory with the server's beans; product testProduct must match the product in
        // the ids made by config().
        ApplicationContextResourceManagerFactory factory = new ApplicationContextResourceManagerFactory();
        factory.setClassLoader(ProductResourceTest.class.getClassLoader());
        factory.setStageRuntimeManager(ctx.getBean(StageRuntimeManager.class));
        factory.setProductSecurityManager(ctx.getBean(ProductSecurityManager.class));
        factory.setProductResourceRuntimeManager(runtime);
        factory.setProductResourceConfigurationProvider(ctx.getBean(ProductResourceConfigurationProvider.class));
        factory.setProduct("testProduct");
        factory.setProductGroup("testGroup");
        factory.setParentApplicationContext(car);
        // The cast holds for this factory; the tests need ResourceManagerImpl's listNames and
        // createResource.
        return (ResourceManagerImpl) factory.create(new ApplicationContextResourceMetadata() {
            public String getResourceName() { return "com/pb/spectrum/platform/server/runtime/core/component/resource/greeting-resource.xml"; }
            public String getModuleName() { return module; }
            public String getDisplayName() { return module + " resources"; }
        });
    }

    private static ProductResourceConfiguration config(String module, String name, Map<String, String> properties) {
        ProductResourceConfiguration config = new ProductResourceConfiguration();
        // The identifier is product, module and resource name; the module must match the manager's
        // module for the manager to see the resource.
        config.setId(new ProductResourceIdentifier("testProduct", module, name));
        config.setProperties(properties);
        return config;
    }

    @Test
    void resourceIsCreatedUpdatedListedAndRemoved() throws Exception {
        ResourceManagerImpl manager = manager("crud");
        runtime.createProductResource(config("crud", "r1", Map.of("greeting", "hello")));
        ApplicationContextResource first = (ApplicationContextResource) manager.get("r1");
        // The resource joins its greeting with its name: hello for r1 reads hello from r1.
        assertEquals("hello from r1", first.get("greeting"));
        assertEquals(List.of("r1"), manager.listNames());

        runtime.updateProductResource(config("crud", "r1", Map.of("greeting", "bye")));
        // Updating closes the old resource's context; the manager then returns a new resource with
        // the new greeting.
        assertFalse(first.getApplicationContext().isActive());
        assertEquals("bye from r1", manager.get("r1").get("greeting"));

        runtime.deleteProductResource(new ProductResourceIdentifier("testProduct", "crud", "r1"));
        // After deletion, get returns null instead of throwing.
        assertNull(manager.get("r1"));
        assertTrue(manager.list().isEmpty());
        manager.close();
    }

    @Test
    void userWithoutPermissionIsRefusedAndIntegratorIsAllowed() throws Exception {
        ResourceManagerImpl manager = manager("secured");
        // Created directly on the manager with one property; the last argument is null.
        manager.createResource("r2", Map.of("greeting", "hi"), 1, null);
        try {
            SecurityHelper.getInstance().setLoggedInUser("bob");
            // bob has no permission: get throws, while listNames simply leaves r2 out.
            assertThrows(ProductSecurityAccessDeniedException.class, () -> manager.get("r2"));
            assertTrue(manager.listNames().isEmpty());
            // The integrator role gives ann access.
            SecurityHelper.getInstance().setLoggedInUser("ann", "integrator");
            assertEquals("hi from r2", manager.get("r2").get("greeting"));
        } finally {
            // Resetting to null in finally keeps the user from leaking into other tests.
            SecurityHelper.getInstance().setLoggedInUser(null);
        }
        manager.close();
    }

    @Test
    void resourceThatFailsToStartIsReportedUntilCreatedAgain() throws Exception {
        ProductResourceConfigurationProvider provider = ctx.getBean(ProductResourceConfigurationProvider.class);
        provider.create(config("startup", "good", Map.of("greeting", "ok")));
        // Saved in configuration before the manager exists, so the manager starts both resources
        // when it is built; bad lacks greeting and fails to start.
        provider.create(config("startup", "bad", Map.of()));
        ResourceManagerImpl manager = manager("startup");

        assertEquals("ok from good", manager.get("good").get("greeting"));
        ResourceException failure = assertThrows(ResourceException.class, () -> manager.get("bad"));
        // The failure message names the missing property.
        assertTrue(failure.getMessage().contains("greeting"), failure.getMessage());
        // A resource that failed to start cannot be updated; it has to be created again.
        assertThrows(ProductResourceRuntimeException.class,
                () -> runtime.updateProductResource(config("startup", "bad", Map.of("greeting", "x"))));

        runtime.createProductResource(config("startup", "bad", Map.of("greeting", "fixed")));
        assertEquals("fixed from bad", manager.get("bad").get("greeting"));
        manager.close();
    }

    @Test
    void singletonResourceIsCarriedIntoTheModuleManagerAndManagersUnregister() throws Exception {
        Object bean = new Object();
        ProductResourceIdentifier id = new ProductResourceIdentifier("testProduct", "swap", "remote1");
        // Registered while module swap has no manager yet; register answers false.
        assertFalse(runtime.register(id, new RemoteBeanResource(bean, new RemoteBeanMetadata())));

        ResourceManagerImpl manager = manager("swap");
        // The new manager takes over the registered bean, and get returns it whatever key is asked
        // for.
        assertSame(bean, manager.get("remote1").get("any"));

        manager.close();
        // Once its manager is closed the module has none, so creating a resource for it fails.
        assertThrows(ProductResourceRuntimeException.class,
                () -> runtime.createProductResource(config("swap", "r3", Map.of("greeting", "x"))));
    }

    @Test
    void contextResourceIsBuiltWithExtraBeansAndRemoved() {
        ContextResourceManager manager = ctx.getBean(ContextResourceManagerFactory.class)
                .create("com/pb/spectrum/platform/server/runtime/core/component/resource/context-resource.xml", "testProduct", ctx);
        // The extra map becomes beans, and the echo resource's toString shows the value given for
        // extra.
        ContextResource resource = manager.create("c1", Map.of("extra", "given"));
        assertEquals("given", resource.getResource("echo").toString());

        manager.remove("c1");
        // A removed resource throws IllegalStateException when asked for a bean.
        assertThrows(IllegalStateException.class, () -> resource.getResource("echo"));
    }

    @Test
    void resourceOfAModuleWithoutAManagerIsHeldUntilTheManagerTakesIt() throws Exception {
        // A bare resource with no properties and an empty, unrefreshed context.
        Resource early = new ApplicationContextResource(new Properties(), new GenericApplicationContext());
        assertFalse(runtime.register(new ProductResourceIdentifier("testProduct", "early", "early"), early));
        ResourceManagerImpl manager = manager("early");
        // The manager returns the held object itself.
        assertSame(early, manager.get("early"));
        manager.close();
    }

    @Test
    void aModuleManagerReplacesASingletonForAUserWhoMayNotRunIt() throws Exception {
        runtime.register(new ProductResourceIdentifier("testProduct", "hidden", "remote2"),
                new RemoteBeanResource(new Object(), new RemoteBeanMetadata()));
        ResourceManagerImpl manager;
        try {
            SecurityHelper.getInstance().setLoggedInUser("bob");
            // The manager is built while bob is logged in, so the registered singleton he may not
            // run is not taken over.
            manager = manager("hidden");
        } finally {
            SecurityHelper.getInstance().setLoggedInUser(null);
        }
        assertTrue(manager.listNames().isEmpty(), "the name the user may not run is not carried");
        manager.close();
    }

    @Test
    void removingAContextResourceRemovesItsDynamicStagesForGood() {
        List<Boolean> removals = new ArrayList<>();
        ApplicationContextResourceManagerImpl contexts = new ApplicationContextResourceManagerImpl();
        contexts.setStageRuntimeManager(ctx.getBean(StageRuntimeManager.class));
        contexts.setStageConfigurationProvider(new StageConfigurationProvider() {
            public void registerStage(StageMetadata metadata, ServerDefinition server, boolean updated) { }
            // Records only the flag of each unregistration; registrations are ignored.
            public void unregisterStage(StageMetadata metadata, ServerDefinition server, boolean real) { removals.add(real); }
        });
        // Builds context c2 from dynamic-stage.xml, whose stage is the Dynamic class below; the
        // fourth argument is null.
        contexts.create("c2", "com/pb/spectrum/platform/server/runtime/core/component/resource/dynamic-stage.xml", "testProduct", null, ctx);
        contexts.remove("c2", "com/pb/spectrum/platform/server/runtime/core/component/resource/dynamic-stage.xml", "testProduct");
        // Removing the context must cause exactly one unregistration, with the flag true.
        assertEquals(List.of(true), removals);
    }

    /** A stage whose interface can change, made by a context resource. */
    @DataflowStage(name = "ProductResourceTest.Dynamic")
    public static class Dynamic implements DynamicStage {
        /**
         * Both methods do nothing; the test only counts unregistrations.
         */
        public void updateInterface(StageInterface stageInterface) { }
        public void execute(StageContext context) { }
    }
}
