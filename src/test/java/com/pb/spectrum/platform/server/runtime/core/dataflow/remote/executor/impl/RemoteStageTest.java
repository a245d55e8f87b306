/*
 * Runs a local three-stage job whose middle stage runs on a peer server, then checks its rows, its
 * failure reporting and the HTTP client it uses. Setup starts a peer server that deploys a car
 * containing UpperStage, then the local runtime. It registers two local stages: Rows emits each
 * string in the static sent list as "line", and Collect records each "line" it reads into
 * received. Finally it writes a remote-server file pointing at the peer's port and reloads the
 * remote-server configuration so the peer can be reached. Each test fills sent, then run() builds
 * rows → upper → collect with upper placed on the peer, waits for the job and returns its stored
 * status.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.impl.DataMapFactoryImpl;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.remote.impl.RemoteServerConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStage;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.job.impl.JobRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.PeerServer;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/** A local job whose middle stage runs on the peer server, through the remote stage and its streams. */
class RemoteStageTest {

    private static final String STAGE = "RemoteStageTest.Upper";
    private static final File SERVER_FILE = new File(CommonSystemUtils.CONF_DIR, "remoteservers/RemoteStageTest-peer.xml");
    /**
     * Read by the Rows stage while a job runs and cleared after every run, so rows never carry
     * over into the next test.
     */
    private static final List<String> sent = new ArrayList<>();
    /**
     * Synchronized because the Collect stage adds to it while the job runs and the test reads it
     * afterwards.
     */
    private static final List<Object> received = Collections.synchronizedList(new ArrayList<>());

    private static PeerServer peer;
    private static ConfigurableApplicationContext ctx;

    @BeforeAll
    static void start() throws Exception {
        // The car's descriptor path comes from the stage class name with dots replaced by slashes,
        // followed by ".xml".
        peer = new PeerServer("remotestage-peer", STAGE, dir -> PeerServer.car(new File(dir, "app/deploy/upper.car"),
                "RemoteStageTestPeer", STAGE, UpperStage.class, UpperStage.Settings.class,
                UpperStage.class.getName().replace('.', '/') + ".xml"));
        ctx = RuntimeServer.start();
        register("RemoteStageTest.Rows", context -> {
            for (String line : sent) {
                DataMap row = new DataMapFactoryImpl().create();
                row.put("line", line);
                context.getOutputPort(0).write(row);
            }
        });
        register("RemoteStageTest.Collect", context -> {
            for (DataMap row = context.getInputPort(0).read(); row != null; row = context.getInputPort(0).read()) {
                received.add(row.get("line"));
            }
        });
        SERVER_FILE.getParentFile().mkdirs();
        // The peer's port is written into the remote-server file without escaping; the reload
        // below makes the provider pick the file up.
        Files.write(SERVER_FILE.toPath(), ("<remoteServer><name>RemoteStageTest-peer</name><host>127.0.0.1</host><port>"
                + peer.port + "</port><user>admin</user><password>admin</password><version>6.0</version>"
                + "<connectionTimeout>30</connectionTimeout></remoteServer>").getBytes(StandardCharsets.UTF_8));
        ctx.getBean(RemoteServerConfigurationProviderImpl.class).reload();
    }

    @AfterAll
    static void stop() throws Exception {
        // The file is deleted before the reload so the provider drops the peer entry; ctx may be
        // null if setup failed before the server started.
        Files.deleteIfExists(SERVER_FILE.toPath());
        if (ctx != null) {
            ctx.getBean(RemoteServerConfigurationProviderImpl.class).reload();
            ctx.close();
        }
        peer.stop();
    }

    /** More rows than one batch of messages, so several batches come back, in order. */
    @Test
    void theMiddleStageRunsOnThePeerAndItsRowsComeBackInOrder() throws Exception {
        // 250 rows, enough to need several message batches; the expected output is each row
        // uppercased, in the same order.
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            sent.add("row" + i);
            expected.add("ROW" + i);
        }
        JobStatus status = run();
        // The job's comment is used as the failure message, so a failed run shows why.
        assertEquals("succeeded", status.getStatus(), status.getComment());
        assertEquals(expected, received);
    }

    @Test
    void anExceptionOfThePeersStageFailsTheLocalJob() throws Exception {
        // The test expects the row "boom" to fail the local job with the peer's message "boom on
        // the peer" as the job comment.
        sent.add("boom");
        JobStatus status = run();
        assertEquals("failed", status.getStatus());
        assertEquals("boom on the peer", status.getComment());
    }

    @Test
    void theRemoteStageSendsItsRequestsThroughTheHttpClientItIsGiven() throws Exception {
        List<String> uris = Collections.synchronizedList(new ArrayList<>());
        // The client is replaced on the RemoteStage bean and not restored, so later runs in this
        // class also go through it; its interceptor records each request URI.
        ctx.getBean(RemoteStage.class).setHttpClient(HttpClients.custom()
                .addInterceptorFirst((HttpRequestInterceptor) (request, context) -> uris.add(request.getRequestLine().getUri())).build());
        sent.add("a");
        assertEquals("succeeded", run().getStatus());
        // At least one recorded request must be the start call, which shows the remote stage used
        // the given client.
        assertTrue(uris.stream().anyMatch(uri -> uri.endsWith("/remotestage/start")), uris.toString());
    }

    private static JobStatus run() throws Exception {
        // Clears the previous run's rows so received holds only this job's output.
        received.clear();
        DataflowVersionDefinition flow = new DataflowVersionDefinition();
        flow.getStages().add(new DataflowStageDefinition("RemoteStageTest.Rows", "rows", null));
        DataflowStageDefinition upper = new DataflowStageDefinition(STAGE, "upper", null);
        upper.setServerId("127.0.0.1:" + peer.port);
        flow.getStages().add(upper);
        flow.getStages().add(new DataflowStageDefinition("RemoteStageTest.Collect", "collect", null));
        // Each channel joins output port 0 of one stage to input port 0 of the next, matching the
        // ports the Rows and Collect stages use.
        flow.getChannels().add(new DataflowVersionDefinition.Channel("rows", 0, "upper", 0));
        flow.getChannels().add(new DataflowVersionDefinition.Channel("upper", 0, "collect", 0));
        JobRuntimeManagerImpl jobs = ctx.getBean(JobRuntimeManagerImpl.class);
        String id = jobs.submitJobDataflow(flow, null).getJobId();
        try {
            // The job must finish within waitForJob's limits, otherwise the assertion fails before
            // any status is read.
            assertTrue(jobs.waitForJob(id, 100, 60000));
            return ctx.getBean(JobTransactionProvider.class).getJob(id);
        } finally {
            // sent is cleared even when waiting or fetching the status fails, so a failed test
            // does not leave rows for the next one.
            sent.clear();
        }
    }

    private static void register(String name, Stage stage) throws Exception {
        StageMetadata metadata = new StageMetadata();
        metadata.setName(name);
        // The stage is registered under the given name with otherwise empty metadata, so the flow
        // can refer to it by that name alone.
        ctx.getBean(StageRuntimeManager.class).register(new StageRegistration(metadata,
                new AnnotatedStageRegistrationConfiguration(stage, null)), false);
    }
}
