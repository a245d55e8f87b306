/*
 * Checks the remote-stage transport with this server acting as the remote side. It covers esclient
 * URL streams and their cache entries, the batched message senders and receivers, the request and
 * response runners, the failure paths of the controller and the runner, and the start and cleanup
 * HTTP endpoints. Setup starts the runtime server once and keeps the esclient cache and the HTTP
 * port for all tests. Each test uses a fresh UUID-based stream id so that cache entries from
 * different tests cannot meet. Work that must run alongside the test thread (one end of a stream,
 * a runner, a controller) goes to the shared cached executor. rows() builds numbered rows and
 * systemService() builds a streaming service authenticated as system for the runners.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.common.spring.web.HeaderClientHttpRequestInterceptor;
import com.pb.spectrum.common.spring.web.RemoteSpectrumHttpSession;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStageController;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl.ReceiveResponseMessageRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl.RemoteStageControllerImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl.SendRequestMessageRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl.ReceiveDataMapMessageRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl.RemoteStageInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl.RemoteStageProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl.RemoteStageRunner;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue.ESClientEntry;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.*;

/** esclient streams, the message transport over the HTTP port, and the remote-stage endpoints, with this server as the remote side. */
class RemoteStageTransportTest {

    private static ConfigurableApplicationContext ctx;
    private static EntityCache<String, ESClientEntry> cache;
    private static int port;
    /**
     * A cached pool gives each test as many concurrent threads as it needs for the opposite ends
     * of its streams; it is shut down before the context closes.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() {
        ctx = RuntimeServer.start();
        cache = ctx.getBean("esclientCache", EntityCache.class);
        port = ctx.getBean("httpServer", HttpServer.class).getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        executor.shutdownNow();
        ctx.close();
    }

    @Test
    void whatIsWrittenUnderAnIdIsReadUnderItAndTheEntryGoesWhenBothEndsClose() throws Exception {
        String id = "RemoteStageTransportTest-" + UUID.randomUUID();
        // 200,000 bytes whose values cycle through the byte range because the cast wraps, e.g. i =
        // 256 stores 0, so misordered or lost chunks would show in the comparison.
        byte[] data = new byte[200_000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The writer opens the id without register=false, and the reader below opens the same id
        // with register=false.
        OutputStream out = new URL("esclient:" + id).openConnection().getOutputStream();
        // The write runs on the executor while this thread reads, so neither side has to finish
        // before the other starts.
        Future<?> writer = executor.submit(() -> {
            out.write(data);
            out.close();
            return null;
        });
        InputStream in = new URL("esclient:" + id + "?register=false").openConnection().getInputStream();
        assertArrayEquals(data, in.readAllBytes());
        // get() rethrows any failure from the write side.
        writer.get();
        // The entry outlives the writer as long as the reader is open.
        assertNotNull(cache.get(id), "the reader is still open");
        in.close();
        // Closing twice must not fail, and the entry is expected gone only after the reader has
        // closed too.
        in.close();
        assertNull(cache.get(id));
    }

    @Test
    void anUnregisteredIdFailsAfterItsRetries() {
        // Opening a reader for an id nobody wrote must fail with an IllegalStateException naming
        // the id, and only after at least 4000 ms of retrying.
        long start = System.currentTimeMillis();
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new URL("esclient:RemoteStageTransportTest-none?register=false").openConnection().getInputStream());
        assertTrue(e.getMessage().contains("RemoteStageTransportTest-none"));
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }

    /** The rows of a port go out as batches over the HTTP port into an esclient stream and reach their inputs in order. */
    @Test
    void theRequestStreamCarriesAPortsRowsToItsInputInOrder() throws Exception {
        String id = "RemoteStageTransportTest-request-" + UUID.randomUUID();
        List<List<Object>> received = List.of(Collections.synchronizedList(new ArrayList<>()), new ArrayList<>());
        // One flag per input, to check that both inputs are closed at the end, including the one
        // that received nothing.
        boolean[] closed = new boolean[2];
        List<RemoteStageInput> inputs = new ArrayList<>();
        for (int p = 0; p < 2; p++) {
            int index = p;
            inputs.add(new RemoteStageInput() {
                public void write(DataMap dataMap) {
                    received.get(index).add(dataMap.get("n"));
                }

                public void close() {
                    closed[index] = true;
                }
            });
        }
        // The receiver reads the esclient stream on the executor, hands each row to the input of
        // its port and returns how many rows it delivered.
        Future<Long> receiver = executor.submit(new ReceiveDataMapMessageRunner(id, new URL("esclient:" + id), inputs,
                getClass().getClassLoader()));
        Iterator<DataMap> rows = rows(250).iterator();
        // All rows go to port 1, and the supplier returns null once the 250 rows are used up,
        // which ends the request stream.
        long sent = new SendRequestMessageRunner(id, 1, () -> rows.hasNext() ? rows.next() : null, systemService(), id).call();
        assertEquals(250, sent);
        assertEquals(250, receiver.get());
        // Input 0 gets no rows but is still expected to be closed, and the stream's cache entry
        // must be gone once both sides finish.
        assertEquals(List.of(), received.get(0));
        assertEquals(250, received.get(1).size());
        for (int i = 0; i < 250; i++) {
            assertEquals(i, received.get(1).get(i));
        }
        assertTrue(closed[0] && closed[1]);
        assertNull(cache.get(id));
    }

    /** The response stream read over the HTTP port: rows to their output ports, a remote failure to the exception handler. */
    @Test
    void theResponseStreamFeedsOutputsAndReportsTheRemoteFailure() throws Exception {
        String id = "RemoteStageTransportTest-response-" + UUID.randomUUID();
        // Messages go through a batching sender into an esclient output stream that this test
        // opens and registers itself.
        RemoteStageMessageSender sender = new BatchedRemoteStageMessageSender(
                new OutputStreamMessageSender(new URL("esclient:" + id).openConnection().getOutputStream()));
        List<List<Object>> written = List.of(new ArrayList<>(), new ArrayList<>());
        List<DataMapOutput> outputs = List.of(m -> written.get(0).add(m.get("n")), m -> written.get(1).add(m.get("n")));
        List<Throwable> failures = new ArrayList<>();
        Future<Long> receiver = executor.submit(new ReceiveResponseMessageRunner(id, outputs, systemService(), id,
                (source, e) -> failures.add(e), null, null, getClass().getClassLoader()));
        int i = 0;
        for (DataMap row : rows(150)) {
            // Rows alternate between ports by i % 2, so of 150 rows port 0 gets the 75 even
            // numbers and port 1 gets 1, 3, 5 and so on.
            sender.send(new DataMapMessage(i++ % 2, row));
        }
        // The exception message goes after the rows, so the receiver must deliver every row before
        // reporting the failure.
        sender.send(new ExceptionMessage("remote stage failed", "at Somewhere\n"));
        sender.close();
        // The count is of batches, not rows: 150 rows plus the exception are 151 messages, split
        // into a batch of 100 and one of 51.
        assertEquals(2, receiver.get(), "a batch of 100 and one of the remaining 51");
        assertEquals(75, written.get(0).size());
        assertEquals(List.of(1, 3, 5), written.get(1).subList(0, 3));
        assertEquals(1, failures.size());
        // The remote failure reaches the handler as a RemoteStageException carrying the remote
        // message text.
        assertInstanceOf(RemoteStageException.class, failures.get(0));
        assertEquals("remote stage failed", failures.get(0).getMessage());
    }

    /** A reply row for an output port the stage does not have fails the controller's run. */
    @Test
    void aFailingReceiverFailsTheController() throws Exception {
        String id = "RemoteStageTransportTest-failing-" + UUID.randomUUID();
        RemoteStageMessageSender sender = new BatchedRemoteStageMessageSender(
                new OutputStreamMessageSender(new URL("esclient:" + id).openConnection().getOutputStream()));
        // The controller has no outputs, so the row sent below for output port 0 has nowhere to go
        // and the run must fail with a RemoteStageException as the cause.
        RemoteStageController controller = new RemoteStageControllerImpl(id, List.of(), List.of(), systemService(),
                (source, e) -> { }, null, null, id, id, getClass().getClassLoader());
        Future<?> run = executor.submit(() -> { controller.execute(); return null; });
        sender.send(new DataMapMessage(0, rows(1).get(0)));
        sender.close();
        assertInstanceOf(RemoteStageException.class, assertThrows(ExecutionException.class, run::get).getCause());
    }

    /** A request row for an input port the stage does not have fails the runner, which still ends its response stream. */
    @Test
    void theRunnerEndsItsResponseStreamWhenItsRequestReaderFails() throws Exception {
        // The process has no inputs, so the request row sent for input port 0 makes the runner's
        // request reading fail.
        RemoteStageRunner runner = new RemoteStageRunner(new RemoteStageStartRequest("RemoteStageTransportTest-runner"), executor,
                (request, sender) -> new RemoteStageProcess() {
                    public List<RemoteStageInput> getInputs() { return List.of(); }
                    public void execute() { }
                }, getClass().getClassLoader());
        Future<Long> run = executor.submit(runner);
        RemoteStageMessageSender request = new BatchedRemoteStageMessageSender(new OutputStreamMessageSender(
                new URL("esclient:" + runner.getRequestStreamId() + "?register=false").openConnection().getOutputStream()));
        request.send(new DataMapMessage(0, rows(1).get(0)));
        request.close();
        InputStream response = new URL("esclient:" + runner.getResponseStreamId() + "?register=false").openConnection().getInputStream();
        // The response stream must still reach its end after the failure; the preemptive timeout
        // turns a stream that never ends into a test failure after 10 seconds instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> response.readAllBytes());
        // The runner's own result still reports the failure.
        assertThrows(ExecutionException.class, run::get);
    }

    /** A logged-in session starts a stage over HTTP, reads its response stream and cleans up; a wrong login gets nothing. */
    @Test
    void theStartAndCleanupEndpointsAnswerALoggedInSession() throws Exception {
        RemoteSpectrumHttpSession session = new RemoteSpectrumHttpSession("127.0.0.1", port, false, HttpClients.createDefault());
        // A failed login must leave the session without an authorization header.
        assertThrows(IllegalStateException.class, () -> session.login("admin", "wrong"));
        assertThrows(IllegalStateException.class, session::getAuthorizationHeaderString);
        String base = "http://127.0.0.1:" + port + "/managers/PlatformConfiguration/remotestage/";
        String request = "{\"requestId\":\"RemoteStageTransportTest-job-1\",\"stageName\":\"RemoteStageTransportTest.NoSuchStage\","
                + "\"options\":{},\"activeReportingTables\":[]}";
        // Without an Authorization header the start endpoint answers 401.
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> template(null).postForEntity(base + "start", request, String.class));

        session.login("admin", "admin");
        RestTemplate template = template(session.getAuthorizationHeaderString());
        // The stage name does not exist, yet start is expected to answer normally with the request
        // id and separate request and response paths.
        String response = template.postForEntity(base + "start", request, String.class).getBody();
        Map<?, ?> json = new com.fasterxml.jackson.databind.ObjectMapper().readValue(response, Map.class);
        assertEquals("RemoteStageTransportTest-job-1", json.get("requestId"));
        assertNotEquals(json.get("requestPath"), json.get("responsePath"));

        StreamingService service = ctx.getBean(StreamingServiceFactory.class).create("127.0.0.1", port, false);
        service.setAuthString(session.getAuthorizationHeaderString());
        RemoteStageMessageReceiver receiver = new InputStreamMessageReceiver(
                service.getStream((String) json.get("responsePath")).getInputStream(), getClass().getClassLoader());
        // The unknown stage shows up as a composite message on the response stream whose first
        // element is an ExceptionMessage; the next receive returns null, marking the end of the
        // stream.
        CompositeRemoteStageMessage failure = (CompositeRemoteStageMessage) receiver.receive();
        assertInstanceOf(ExceptionMessage.class, failure.getMessages().get(0));
        assertNull(receiver.receive());

        // After cleanup of the job, a GET on the start path is expected to be answered with 404.
        template.delete(base + "cleanup/RemoteStageTransportTest-job-1");
        assertThrows(HttpClientErrorException.NotFound.class, () -> template.getForEntity(base + "start", String.class));
        session.logout();
        // Logging out clears the authorization header, so asking for it throws again.
        assertThrows(IllegalStateException.class, session::getAuthorizationHeaderString);
    }

    private static StreamingService systemService() {
        // A new service per call, authenticated as system, so runners can open this server's
        // streams over its HTTP port.
        StreamingService service = ctx.getBean(StreamingServiceFactory.class).create("127.0.0.1", port, false);
        SecurityHelper.getInstance().authenticateAsSystem(service);
        return service;
    }

    private static RestTemplate template(String authorization) {
        HttpHeaders headers = new HttpHeaders();
        // The Authorization header is added only when one is given, so template(null) sends
        // unauthenticated requests; every request is sent as JSON.
        if (authorization != null) {
            headers.add("Authorization", authorization);
        }
        headers.add("Content-Type", "application/json");
        RestTemplate template = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
        template.setInterceptors(List.of(new HeaderClientHttpRequestInterceptor(headers)));
        return template;
    }

    private static List<DataMap> rows(int count) {
        List<DataMap> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row holds its index under "n", which the tests check for order and port, and a
            // text of 50 'x' characters followed by the index.
            DataMap row = ctx.getBean(DataMapFactory.class).create();
            row.put("n", i);
            row.put("text", new String(new char[50]).replace('\0', 'x') + i);
            rows.add(row);
        }
        return rows;
    }
}
