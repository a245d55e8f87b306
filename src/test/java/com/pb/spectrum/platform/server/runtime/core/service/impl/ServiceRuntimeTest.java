/*
 * Integration tests that start one runtime server for the whole class, build a stage archive
 * holding GreeterStage and its descriptor, and drop it into the deploy directory, then wait until
 * the service appears in the manager's statistics. One test sends a two-row request through the
 * service manager and checks the output columns and the request counts read over JMX. Another
 * checks which listeners validation asks. The third writes remote-server files and checks whether
 * the router picks a registered gateway or processes on this server. The tests share the static
 * context and manager; teardown removes the archive, stops the server, then deletes the server
 * files.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.remote.impl.RemoteServerConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceListener;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceNotFoundException;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class ServiceRuntimeTest {

    private static final String SERVICE = "ServiceRuntimeTest.Greeter";
    /**
     * Class-path base name of GreeterStage; its .class and .xml resources are copied into the
     * archive, and if one is missing getResourceAsStream returns null, so readAllBytes throws a
     * NullPointerException.
     */
    private static final String PATH = "com/pb/spectrum/platform/server/runtime/core/service/impl/GreeterStage";

    /**
     * Started once before the tests and closed after them, so every test runs against the same
     * server and its registrations.
     */
    private static ConfigurableApplicationContext ctx;
    private static ServiceRuntimeManager services;
    /**
     * The archive inside the deploy directory; stop deletes it before closing the context.
     */
    private static File car;
    /** Remote server files; removed only once the server is stopped, as removing this server's own would unregister its stages. */
    private static File remoteFile;
    /**
     * This server's own entry, written by the router test; like remoteFile it stays null if that
     * test does not run, and stop skips nulls.
     */
    private static File localFile;

    @BeforeAll
    static void start() throws Exception {
        ctx = RuntimeServer.start();
        services = ctx.getBean(ServiceRuntimeManager.class);
        // The archive is built beside the deploy directory rather than in it, then moved in
        // atomically below, so the deploy directory never holds a half-written archive.
        File built = new File(RuntimeSystemUtils.DEPLOY_DIR, "../serviceRuntimeTest.car");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(built))) {
            // The descriptor names the archive and lists one stage, given by its class name, with
            // metadata name "Greeter".
            put(out, CARVerifier.DESCRIPTOR, ("{\"name\": \"serviceRuntimeTest\", \"stages\": [{\"classname\": \""
                    + GreeterStage.class.getName() + "\", \"metadata\": {\"name\": \"Greeter\"}}]}").getBytes(StandardCharsets.UTF_8));
            for (String resource : new String[] {PATH + ".class", PATH + ".xml"}) {
                try (InputStream in = ServiceRuntimeTest.class.getClassLoader().getResourceAsStream(resource)) {
                    // Entries keep their class-path paths, so the class sits under its package
                    // path inside the jar.
                    put(out, resource, in.readAllBytes());
                }
            }
        }
        car = new File(RuntimeSystemUtils.DEPLOY_DIR, "serviceRuntimeTest.car");
        // ATOMIC_MOVE makes the move throw rather than fall back to copying when it cannot be done
        // atomically.
        Files.move(built.toPath(), car.toPath(), StandardCopyOption.ATOMIC_MOVE);
        // Polls at most 150 times, 100 ms apart, about 15 seconds in all, until the statistics
        // list the service; on timeout nothing is thrown here.
        for (int i = 0; i < 150 && ((ServiceRuntimeManagerImpl) services).getServiceStatistics().stream()
                .noneMatch(s -> SERVICE.equals(s.getServiceName())); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The archive is removed first, while the server is still running.
        Files.deleteIfExists(car.toPath());
        ctx.close();
        for (File file : new File[] {remoteFile, localFile}) {
            if (file != null) {
                // Files.delete throws if a file that was written is already gone, which fails
                // teardown.
                Files.delete(file.toPath());
            }
        }
    }

    @Test
    void aServiceStageOfAnArchiveAnswersWithItsComputedFieldAndCountsOverJmx() throws Exception {
        MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.runtime:manager=ServiceRuntimeManager");
        // Resetting first makes the counts below start from zero, whatever was processed before;
        // the operation takes the service name as its single String argument.
        jmx.invoke(name, "resetServiceStatistics", new Object[] {SERVICE}, new String[] {String.class.getName()});

        // The request holds two rows, Ann and Bo, with columns name and city and an extra zip
        // field; see request().
        ServiceResponse response = services.process(request());
        assertEquals(SERVICE, response.getServiceName());
        assertEquals(2, response.getDataMaps().size());
        for (int i = 0; i < 2; i++) {
            DataMap row = response.getDataMaps().get(i);
            // Rows come back in request order, so row 0 is Ann's.
            assertEquals(i == 0 ? "Hello Ann" : "Hello Bo", row.get("greeting"));
            assertEquals("Oslo", row.get("city"));
            assertNull(row.get("name"), "an input-only column is dropped");
            assertNull(row.get("zip"), "a field that is no column is dropped");
        }
        // Two rows but one call give counts of 1, so the counts go by request and not by row.
        assertEquals(1, statistics(jmx, name).getFinishedCount());
        assertEquals(1, statistics(jmx, name).getRequestedCount());

        jmx.invoke(name, "resetServiceStatistics", new Object[] {SERVICE}, new String[] {String.class.getName()});
        assertEquals(0, statistics(jmx, name).getRequestedCount());

        ServiceRequest unknown = new ServiceRequest();
        unknown.setServiceName("ServiceRuntimeTest.NoSuchService");
        assertThrows(ServiceNotFoundException.class, () -> services.process(unknown));
    }

    @Test
    void validateAsksTheEnabledListenersOrEveryListenerWhenNotSkipping() throws Exception {
        ServiceListener disabled = new Listener("ServiceRuntimeTest.disabled", false);
        // Each listener reports one result; only this second one is enabled.
        ServiceListener failing = new Listener("ServiceRuntimeTest.failing", true);
        services.registerServiceListener(disabled);
        services.registerServiceListener(failing);
        try {
            DataflowVersionDefinition flow = new DataflowVersionDefinition();
            flow.setName("ServiceRuntimeTest.flow");
            // With true only the enabled listener's single result comes back, giving 1; with false
            // both listeners report, giving 2.
            assertEquals(1, services.validate(flow, true).size());
            assertEquals(2, services.validate(flow, false).size());
        } finally {
            // Unregistering in finally keeps these listeners out of the other tests, which share
            // the server.
            services.unregisterServiceListener(disabled);
            services.unregisterServiceListener(failing);
        }
    }

    @Test
    void theRouterSendsARequestToTheGatewayOfTheNamedServerOrToThisServerWithTheOverride() throws Exception {
        RemoteServerConfigurationProviderImpl servers = ctx.getBean(RemoteServerConfigurationProviderImpl.class);
        // The local id has the form host:port and is split below.
        String local = servers.getLocalServer().getId();
        File folder = new File(CommonSystemUtils.CONF_DIR, "remoteservers");
        folder.mkdirs();
        remoteFile = server(folder, "remote", "127.0.0.1", "9");
        // Splitting at the last colon turns an id such as "myhost:8080" into host "myhost" and
        // port "8080", so this entry points at this very server.
        localFile = server(folder, "local", local.substring(0, local.lastIndexOf(':')), local.substring(local.lastIndexOf(':') + 1));
        ServiceRouter router = ctx.getBean(ServiceRouter.class);
        servers.reload();
        // A one-element array lets the lambda hand back the request it received.
        ServiceRequest[] seen = new ServiceRequest[1];
        // The gateway for the remote server records the request and returns an empty response.
        router.register(request -> {
            seen[0] = request;
            return new ServiceResponse();
        }, new ServerDefinition("127.0.0.1:9", true));

        ServiceRequest toRemote = request();
        toRemote.setContext("routing.server.name", "remote");
        router.process(toRemote);
        // The same request object reaches the gateway, and routing removes the routing key from
        // its context.
        assertSame(toRemote, seen[0]);
        assertNull(toRemote.getContext("routing.server.name"));

        ServiceRequest toLocal = request();
        toLocal.setContext("routing.server.name", "local");
        // A request routed to "local" is processed here by GreeterStage and returns two rows, and
        // the router puts this server's id into the request options under the override property.
        assertEquals(2, router.process(toLocal).getDataMaps().size());
        assertEquals(local, toLocal.getOptions().get("__g1_internal_server_id_override_property__"));
    }

    /**
     * Builds a fresh request for SERVICE on each call: two rows, Ann and Bo, both with city Oslo
     * and zip 0150, where zip is not among the column names.
     */
    private static ServiceRequest request() {
        DataMapFactory factory = ctx.getBean(DataMapFactory.class);
        ServiceRequest request = new ServiceRequest();
        request.setServiceName(SERVICE);
        request.getColumnNames().addAll(List.of("name", "city"));
        for (String person : new String[] {"Ann", "Bo"}) {
            DataMap row = factory.create();
            row.put("name", person);
            row.put("city", "Oslo");
            row.put("zip", "0150");
            request.getDataMaps().add(row);
        }
        return request;
    }

    private static ServiceStatistics statistics(MBeanServer jmx, ObjectName name) throws Exception {
        // The attribute is a collection of ServiceStatistics; the entry for SERVICE is picked, and
        // orElseThrow throws NoSuchElementException when it is absent.
        Collection<?> all = (Collection<?>) jmx.getAttribute(name, "ServiceStatistics");
        return all.stream().map(ServiceStatistics.class::cast).filter(s -> SERVICE.equals(s.getServiceName())).findFirst().orElseThrow();
    }

    private static File server(File folder, String name, String host, String port) throws Exception {
        File file = new File(folder, name + ".xml");
        // Files.write creates or overwrites the file; name, host and port go into the XML exactly
        // as given, with a connection timeout of 1.
        Files.write(file.toPath(), ("<remoteServer><name>" + name + "</name><host>" + host + "</host><port>" + port
                + "</port><version>6.0</version><connectionTimeout>1</connectionTimeout></remoteServer>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void put(JarOutputStream out, String name, byte[] content) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(content);
        out.closeEntry();
    }

    /** A listener that is enabled or not, and reports one error when it validates. */
    private static class Listener implements ServiceListener {
        private final String name;
        /**
         * Returned by isEnabled for any stage metadata, so the listener is either on for every
         * stage or off for every stage.
         */
        private final boolean enabled;

        Listener(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<ServiceValidationResults> validate(StageRegistration registration) {
            // Returns one new result for any registration, which the validate counts in the test
            // rely on.
            return Collections.singletonList(new ServiceValidationResults());
        }

        @Override
        public boolean isEnabled(StageMetadata stageMetadata) {
            return enabled;
        }

        /**
         * Registration calls are ignored; the test needs only validate and isEnabled.
         */
        @Override
        public void register(StageRegistration registration) {
        }

        @Override
        public void unregister(String name) {
        }
    }
}
