/*
 * Starts a peer holding two report templates and an archive with PeerStage, then clears this
 * server's remoteservers config folder and starts the local server. Tests write remote-server XML
 * files into conf/remoteservers and call provider.reload() so this server picks them up, then
 * check stage registrations keyed by the server id host:port, templates imported from the peer,
 * service exposure seen by a listener, routing of service requests to the peer, and the peer's
 * credential check. Each test deletes its files and reloads again in the end so later tests start
 * with no remote servers.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.RemoteClassLoaderFactory;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.impl.RemoteServerEntryImpl;
import com.pb.spectrum.platform.server.config.api.remote.impl.RemoteServerConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStageSettings;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.stage.RemoteStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceListener;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.impl.ServiceRouter;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/** This server with a second instance, the peer, started in its own JVM on its own port and folder. */
class RemoteServerTest {

    /**
     * Must equal the name in PeerStage's annotation, since both the peer and this server look the
     * stage up by it.
     */
    private static final String STAGE = "RemoteServerTest.Stage";
    /**
     * Classpath folder of this package, used to find PeerStage.xml.
     */
    private static final String PACKAGE = "com/pb/spectrum/platform/server/runtime/core/remote/impl/";

    private static PeerServer peer;
    private static int peerPort;
    private static ConfigurableApplicationContext ctx;
    private static RemoteServerConfigurationProviderImpl provider;

    @BeforeAll
    static void start() throws Exception {
        // The setup runs before the peer starts, so the templates and the archive are in place
        // when it first reads its folder.
        peer = new PeerServer("remote-peer", STAGE, dir -> {
            File templates = new File(dir, "app/conf/reporttemplates");
            templates.mkdirs();
            // peer.xml declares a table and a required data set; bare.xml below has neither, to
            // show that a template without data sets is imported too.
            write(new File(templates, "peer.xml"), "<reportTemplate><template>reports/RemoteServerTestPeer.jrxml</template>"
                    + "<type>text</type><tablenames>RPT_REMOTE_PEER</tablenames><dataSets><name>rows</name><fields>A</fields>"
                    + "<required>true</required></dataSets></reportTemplate>");
            write(new File(templates, "bare.xml"), "<reportTemplate><template>reports/RemoteServerTestBare.jrxml</template>"
                    + "<type>text</type></reportTemplate>");
            // Archive for module RemoteServerTestPeer with the stage class, its settings class and
            // the stage's interface XML.
            PeerServer.car(new File(dir, "app/deploy/peer.car"), "RemoteServerTestPeer", STAGE, PeerStage.class,
                    PeerStage.Settings.class, PACKAGE + "PeerStage.xml");
        });
        peerPort = peer.port;
        // Removes remote-server files left by an earlier run before the local server starts and
        // reads them.
        FileUtils.deleteDirectory(new File(CommonSystemUtils.CONF_DIR, "remoteservers"));
        ctx = RuntimeServer.start();
        provider = ctx.getBean(RemoteServerConfigurationProviderImpl.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // ctx is null when setup failed before the local server started.
        if (ctx != null) {
            ctx.close();
        }
        peer.stop();
    }

    @Test
    void addingThePeerRegistersItsStageAndTemplatesAndRemovingItUnregistersThem() throws Exception {
        // Registrations from the peer are keyed by this id; the host must match the one in the
        // authored file.
        String id = "127.0.0.1:" + peerPort;
        List<String> exposed = new ArrayList<>();
        // Records each exposure as +name and each withdrawal as -name, in the order they happen.
        ServiceListener listener = new Exposures(exposed);
        ServiceRuntimeManager services = ctx.getBean(ServiceRuntimeManager.class);
        services.registerServiceListener(listener);
        // Writing the file and reloading is what makes this server connect to the peer and import
        // its stage and templates.
        File file = author("RemoteServerTest-peer", "127.0.0.1", "admin", "6.0");
        StageRuntimeManager stages = ctx.getBean(StageRuntimeManager.class);
        ReportRuntimeManager reports = ctx.getBean(ReportRuntimeManager.class);

        // Registration held for the peer's id.
        StageRegistration registration = stages.getRegisteredStage(STAGE, id);
        RemoteStageRegistrationConfiguration config = (RemoteStageRegistrationConfiguration) registration.getConfiguration();
        assertEquals(id, config.getServer().getId());
        StageMetadata metadata = registration.getMetadata();
        // The remote registration uses RemoteStageSettings in place of the peer's own settings
        // class.
        assertEquals(RemoteStageSettings.class.getName(), metadata.getSettingsClassname());
        assertNotNull(reports.getReportTemplate("RemoteServerTestPeer"));
        assertNotNull(reports.getReportTemplate("RemoteServerTestBare"), "a template without data sets too");
        // The stage exists only for the peer, not for this server's local id.
        assertFalse(registeredOn(stages, ctx.getBean(LocalServerProvider.class).getLocalServer().getId()));
        assertTrue(metadata.isService());
        assertTrue(exposed.contains("+" + STAGE), "the peer's service stage is exposed here");

        // a changed file is an update: the stage stays, registered for the server as it now is
        write(file, Files.readString(file.toPath()).replace("<connectionTimeout>30<", "<connectionTimeout>20<"));
        provider.reload();
        // The registration now holds the server with the edited timeout, 20 in place of 30.
        assertEquals(20, ((RemoteServer) stages.getRegisteredStage(STAGE, id).getConfiguration().getServer()).getConnectionTimeout());

        Files.delete(file.toPath());
        // Removing the file and reloading drops the server, its stage and its templates.
        provider.reload();
        assertNull(provider.getRemoteServerById(id));
        assertNull(stages.getRegisteredStage(STAGE));
        assertNull(reports.getReportTemplate("RemoteServerTestPeer"));
        services.unregisterServiceListener(listener);
        // The withdrawal must come after the latest exposure, so a withdrawal logged before the
        // stage was exposed does not pass.
        assertTrue(exposed.lastIndexOf("-" + STAGE) > exposed.lastIndexOf("+" + STAGE), "and withdrawn with the server");
    }

    /**
     * Routed by name, the peer answers by either protocol, and the caller's credentials come back with the answer;
     * a request whose routing path already holds the peer is refused.
     */
    @Test
    void aRequestRoutedToThePeerIsAnsweredThereByEitherProtocolUnlessItPassedThroughThePeer() throws Exception {
        // Set for the length of this test only and cleared in finally, so other tests do not see
        // the peer's port here.
        System.setProperty("g1.legacy.client.port", String.valueOf(peerPort));
        File current = author("RemoteServerTest-route", "127.0.0.1", "admin", "6.0");
        // The legacy entry differs in name, host and version from the current one, so the two are
        // separate servers with separate ids.
        File legacy = author("RemoteServerTest-legacy", "localhost", "admin", "5.7");
        ServiceRouter router = ctx.getBean(ServiceRouter.class);
        try {
            ServiceResponse response = router.process(request("RemoteServerTest-route", null));
            assertEquals(String.valueOf(peerPort), response.getDataMaps().get(0).get("answeredBy"));
            // Only the answeredBy output comes back, not the input column name.
            assertNull(response.getDataMaps().get(0).get("name"), "the peer drops an input-only column");
            assertEquals("caller", response.getContext().get("account.id"));
            assertEquals("secret", response.getContext().get("account.password"));
            response = router.process(request("RemoteServerTest-legacy", null));
            assertEquals(String.valueOf(peerPort), response.getDataMaps().get(0).get("answeredBy"));

            // A routing path that already holds the peer's id is refused before a call is made,
            // with a message starting "Circular service routing detected".
            ServiceGatewayException e = assertThrows(ServiceGatewayException.class,
                    () -> router.process(request("RemoteServerTest-route", "127.0.0.1:" + peerPort)));
            assertTrue(e.getMessage().startsWith("Circular service routing detected"), e.getMessage());
            // The legacy path lists the peer as localhost:port after another entry; the refusal
            // comes back wrapped in a MessageProcessingException.
            e = assertThrows(ServiceGatewayException.class,
                    () -> router.process(request("RemoteServerTest-legacy", "a:1  localhost:" + peerPort)));
            assertInstanceOf(MessageProcessingException.class, e.getCause());
            assertTrue(e.getCause().getMessage().startsWith("Circular service routing detected"), e.getMessage());
        } finally {
            Files.delete(current.toPath());
            Files.delete(legacy.toPath());
            provider.reload();
            System.clearProperty("g1.legacy.client.port");
        }
    }

    /** The peer lets in only its users: a wrong password registers nothing and loads no class. */
    @Test
    void thePeerChecksTheRemoteServersCredentials() throws Exception {
        // A wrong password still gives a configured server, but no stage gets registered for it.
        File file = author("RemoteServerTest-wrong", "localhost", "wrong", "6.0");
        assertNotNull(provider.getRemoteServerByName("RemoteServerTest-wrong"));
        assertFalse(registeredOn(ctx.getBean(StageRuntimeManager.class), "localhost:" + peerPort));
        // A class loader built with the wrong password finds no resource on the peer, while one
        // built with admin finds PeerStage.xml.
        RemoteClassLoaderFactory factory = new RemoteClassLoaderFactory();
        String resource = PACKAGE + "PeerStage.xml";
        assertNull(factory.getClassLoader(new RemoteServerEntryImpl(server("wrong", "localhost", "wrong")), null)
                .getResource(resource));
        assertNotNull(factory.getClassLoader(new RemoteServerEntryImpl(server("right", "localhost", "admin")), null)
                .getResource(resource));
        Files.delete(file.toPath());
        provider.reload();
    }

    /**
     * True only when a registration with a configuration exists for the given server id.
     */
    private static boolean registeredOn(StageRuntimeManager stages, String serverId) {
        StageRegistration registration = stages.getRegisteredStage(STAGE, serverId);
        return registration != null && registration.getConfiguration() != null;
    }

    /** A request for the peer's service routed to the named server, signed by a caller of this server. */
    private static ServiceRequest request(String serverName, String routingPath) {
        ServiceRequest request = new ServiceRequest();
        request.setServiceName(STAGE);
        if (routingPath != null) {
            request.setContext("routing.path", routingPath + "  ");
        }
        request.setContext("routing.server.name", serverName);
        request.setContext("account.id", "caller");
        request.setContext("account.password", "secret");
        // One input column, name, and one row with value Ann.
        request.getColumnNames().add("name");
        DataMap row = ctx.getBean(DataMapFactory.class).create();
        row.put("name", "Ann");
        request.getDataMaps().add(row);
        return request;
    }

    private static RemoteServer server(String name, String host, String password) {
        return peer.server(name, host, password);
    }

    /** Writes the remote server's file in this server's app/conf and reads the folder. */
    private static File author(String name, String host, String password, String version) throws Exception {
        // The file name is the server name plus .xml; reloading before returning makes the server
        // visible to the caller at once.
        File dir = new File(CommonSystemUtils.CONF_DIR, "remoteservers");
        dir.mkdirs();
        File file = new File(dir, name + ".xml");
        write(file, "<remoteServer><name>" + name + "</name><host>" + host + "</host><port>" + peerPort + "</port>"
                + "<user>admin</user><password>" + password + "</password><version>" + version + "</version>"
                + "<connectionTimeout>30</connectionTimeout></remoteServer>");
        provider.reload();
        return file;
    }

    /** Written beside the file, then moved in whole. */
    private static void write(File file, String content) throws Exception {
        // The dot-prefixed temporary file sits in the same folder, so ATOMIC_MOVE stays within one
        // file system and a reload sees either the old or the new file, never a partial one.
        Path temp = new File(file.getParentFile(), "." + file.getName()).toPath();
        Files.write(temp, content.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Notes each service exposed (+name) and withdrawn (-name). */
    private static class Exposures implements ServiceListener {
        private final List<String> names;

        Exposures(List<String> names) {
            this.names = names;
        }

        @Override
        public String getName() {
            return "RemoteServerTest";
        }

        @Override
        public List<ServiceValidationResults> validate(StageRegistration registration) {
            // Reports no validation problems and treats every stage as enabled, so every service
            // is passed on to register.
            return List.of();
        }

        @Override
        public boolean isEnabled(StageMetadata stageMetadata) {
            return true;
        }

        @Override
        public void register(StageRegistration registration) {
            names.add("+" + registration.getMetadata().getName());
        }

        @Override
        public void unregister(String name) {
            names.add("-" + name);
        }
    }
}
