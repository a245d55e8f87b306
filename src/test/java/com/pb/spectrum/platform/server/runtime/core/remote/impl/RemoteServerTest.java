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
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStageSettings;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.service.HessianRemoteMessageProcessor;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.service.RemoteMessageProcessor;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.stage.RemoteStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.g1.dcg.message.MessageProcessingException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/** This server with a second instance, the peer, started in its own JVM on its own port and folder. */
class RemoteServerTest {

    private static final String STAGE = "RemoteServerTest.Stage";
    private static final String PACKAGE = "com/pb/spectrum/platform/server/runtime/core/remote/impl/";

    private static PeerServer peer;
    private static int peerPort;
    private static ConfigurableApplicationContext ctx;
    private static RemoteServerConfigurationProviderImpl provider;

    @BeforeAll
    static void start() throws Exception {
        peer = new PeerServer("remote-peer", STAGE, dir -> {
            File templates = new File(dir, "app/conf/reporttemplates");
            templates.mkdirs();
            write(new File(templates, "peer.xml"), "<reportTemplate><template>reports/RemoteServerTestPeer.jrxml</template>"
                    + "<type>text</type><tablenames>RPT_REMOTE_PEER</tablenames><dataSets><name>rows</name><fields>A</fields>"
                    + "<required>true</required></dataSets></reportTemplate>");
            PeerServer.car(new File(dir, "app/deploy/peer.car"), "RemoteServerTestPeer", STAGE, PeerStage.class,
                    PeerStage.Settings.class, PACKAGE + "PeerStage.xml");
        });
        peerPort = peer.port;
        FileUtils.deleteDirectory(new File(CommonSystemUtils.CONF_DIR, "remoteservers"));
        ctx = RuntimeServer.start();
        provider = ctx.getBean(RemoteServerConfigurationProviderImpl.class);
    }

    @AfterAll
    static void stop() throws Exception {
        if (ctx != null) {
            ctx.close();
        }
        peer.stop();
    }

    @Test
    void addingThePeerRegistersItsStageAndTemplatesAndRemovingItUnregistersThem() throws Exception {
        String id = "127.0.0.1:" + peerPort;
        File file = author("RemoteServerTest-peer", "127.0.0.1", "admin", "6.0");
        StageRuntimeManager stages = ctx.getBean(StageRuntimeManager.class);
        ReportRuntimeManager reports = ctx.getBean(ReportRuntimeManager.class);

        StageRegistration registration = stages.getRegisteredStage(STAGE, id);
        RemoteStageRegistrationConfiguration config = (RemoteStageRegistrationConfiguration) registration.getConfiguration();
        assertEquals(id, config.getServer().getId());
        StageMetadata metadata = registration.getMetadata();
        assertEquals(RemoteStageSettings.class.getName(), metadata.getSettingsClassname());
        assertNotNull(reports.getReportTemplate("RemoteServerTestPeer"));
        assertFalse(registeredOn(stages, ctx.getBean(LocalServerProvider.class).getLocalServer().getId()));

        // a changed file is an update: the stage stays, registered for the server as it now is
        write(file, Files.readString(file.toPath()).replace("<connectionTimeout>30<", "<connectionTimeout>20<"));
        provider.reload();
        assertEquals(20, ((RemoteServer) stages.getRegisteredStage(STAGE, id).getConfiguration().getServer()).getConnectionTimeout());

        Files.delete(file.toPath());
        provider.reload();
        assertNull(provider.getRemoteServerById(id));
        assertNull(stages.getRegisteredStage(STAGE));
        assertNull(reports.getReportTemplate("RemoteServerTestPeer"));
    }

    /** The routing path tells each protocol's processor whether the request already passed through the peer. */
    @Test
    void aRequestThatPassedThroughThePeerIsRefusedByEitherProtocol() {
        ServiceGatewayException e = assertThrows(ServiceGatewayException.class, () -> new HessianRemoteMessageProcessor(
                new RemoteServerEntryImpl(server("peer", "127.0.0.1", "admin"))).process(request("127.0.0.1:" + peerPort)));
        assertTrue(e.getMessage().startsWith("Circular service routing detected"), e.getMessage());
        e = assertThrows(ServiceGatewayException.class, () -> new RemoteMessageProcessor(server("peer", "localhost", "admin"))
                .process(request("a:1  localhost:" + peerPort)));
        assertInstanceOf(MessageProcessingException.class, e.getCause());
        assertTrue(e.getCause().getMessage().startsWith("Circular service routing detected"), e.getMessage());
    }

    /** The peer lets in only its users: a wrong password registers nothing and loads no class. */
    @Test
    void thePeerChecksTheRemoteServersCredentials() throws Exception {
        File file = author("RemoteServerTest-wrong", "localhost", "wrong", "6.0");
        assertNotNull(provider.getRemoteServerByName("RemoteServerTest-wrong"));
        assertFalse(registeredOn(ctx.getBean(StageRuntimeManager.class), "localhost:" + peerPort));
        RemoteClassLoaderFactory factory = new RemoteClassLoaderFactory();
        String resource = PACKAGE + "PeerStage.xml";
        assertNull(factory.getClassLoader(new RemoteServerEntryImpl(server("wrong", "localhost", "wrong")), null)
                .getResource(resource));
        assertNotNull(factory.getClassLoader(new RemoteServerEntryImpl(server("right", "localhost", "admin")), null)
                .getResource(resource));
        Files.delete(file.toPath());
        provider.reload();
    }

    private static boolean registeredOn(StageRuntimeManager stages, String serverId) {
        StageRegistration registration = stages.getRegisteredStage(STAGE, serverId);
        return registration != null && registration.getConfiguration() != null;
    }

    private static ServiceRequest request(String routingPath) {
        ServiceRequest request = new ServiceRequest();
        request.setServiceName(STAGE);
        request.setContext("routing.path", routingPath + "  ");
        return request;
    }

    private static RemoteServer server(String name, String host, String password) {
        return peer.server(name, host, password);
    }

    /** Writes the remote server's file in this server's app/conf and reads the folder. */
    private static File author(String name, String host, String password, String version) throws Exception {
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
        Path temp = new File(file.getParentFile(), "." + file.getName()).toPath();
        Files.write(temp, content.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
