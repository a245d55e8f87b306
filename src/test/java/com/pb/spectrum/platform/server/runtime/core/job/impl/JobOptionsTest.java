/*
 * Starts a runtime server and registers two test stages. optionsUpper is borrowed from
 * JobRuntimeManagerImplTest; optionsReader reads its location's text and emits one row per line.
 * It also saves a dataflow, optionsStreams, with one reader at the top level and one in a subflow
 * named inner. Most tests submit ad hoc read-to-write flows built by flow, with JobOptions that
 * override a stage's location or add notification addresses. Others check the stage and protocol
 * validation rules, the stream listing over JMX, and how DataSourceLocationBuilder turns local
 * paths into esclient URLs. The esclient handler is installed only when the protocol has none, and
 * is released in stop.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.impl.DataMapFactoryImpl;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.protocols.StreamProtocolHandlerPostProcessor;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.impl.DataflowConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.notification.impl.NotificationConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.job.StreamLocationUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.task.job.JobTask;
import com.pb.spectrum.platform.server.runtime.core.task.job.validation.NonExistentStageRule;
import com.pb.spectrum.platform.server.runtime.core.task.job.validation.NotFileProtocolRule;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class JobOptionsTest {
    /**
     * Falls back to target/server when the property is unset; every input and output file lives in
     * the options folder.
     */
    private static final File DIR = new File(System.getProperty("g1.server.dir", "target/server"), "options");
    private static final StreamProtocolHandlerPostProcessor HANDLERS = new StreamProtocolHandlerPostProcessor();
    private static final ClientHandler CLIENT = new ClientHandler();
    private static ConfigurableApplicationContext ctx;
    private static JobRuntimeManagerImpl jobs;

    @BeforeAll
    static void start() throws Exception {
        ctx = RuntimeServer.start();
        jobs = ctx.getBean(JobRuntimeManagerImpl.class);
        DIR.mkdirs();
        try {
            // Creating an esclient URL throws MalformedURLException, an IOException, when no
            // handler knows the protocol; only then is ClientHandler installed.
            new URL("esclient:/probe");
        } catch (IOException e) {
            HANDLERS.postProcessAfterInitialization(CLIENT, "client");
        }
        register("optionsUpper", new JobRuntimeManagerImplTest.UpperWriterStage(), JobRuntimeManagerImplTest.FileSettings.class);
        // The reader splits its location's content on "\n" and writes one row with field "line"
        // per piece; a read failure is rethrown as StageException.
        register("optionsReader", context -> {
            try (InputStream in = ((LocationSettings) context.getSettings()).url.openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    DataMap row = new DataMapFactoryImpl().create();
                    row.put("line", line);
                    context.getOutputPort(0).write(row);
                }
            } catch (IOException e) {
                throw new StageException(e);
            }
        }, LocationSettings.class);
        // stage() escapes each stage's settings into element text; the subflow's stages are named
        // through its childDataflowVersionDefinition, which the stream listing prefixes as
        // "inner.".
        String xml = "<dataflow><name>optionsStreams</name>" + stage("optionsReader", "read", "<location>file:/data/a.txt</location>")
                + "<stages><stageName>optionsSub</stageName><label>sub</label><childDataflowVersionDefinition><name>inner</name>"
                + stage("optionsReader", "deep", "<location>file:/data/b.txt</location>") + stage("optionsUpper", "write", "")
                + "</childDataflowVersionDefinition></stages></dataflow>";
        DataflowConfigurationProviderImpl.DATAFLOWS_DIR.mkdirs();
        Files.write(new File(DataflowConfigurationProviderImpl.DATAFLOWS_DIR, "optionsStreams.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        HANDLERS.postProcessBeforeDestruction(CLIENT, "client");
        ctx.close();
    }

    @Test
    void aLocationOverriddenByTheJobOptionsIsReadInstead() throws Exception {
        File out = new File(DIR, "out1.txt");
        // The flow's own location is own.txt, but the options point stage "read" at other.txt; the
        // uppercased output "OTHER" shows the override was used.
        JobOptions options = options("read", input("other.txt", "other").toURI().toString());
        String id = jobs.submitJobDataflow(flow(input("own.txt", "own").toURI().toString(), out), options).getJobId();
        assertTrue(jobs.waitForJob(id, 100, 20000));
        assertEquals(Arrays.asList("OTHER"), Files.readAllLines(out.toPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theStreamsOfADataflowAndItsSubflowAreListedOverJmx() throws Exception {
        // Lists the location of each reader in the saved optionsStreams flow, with subflow stages
        // prefixed by the subflow name.
        List<StageStreamLocation> streams = (List<StageStreamLocation>) ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.pb.spectrum.platform.runtime:manager=JobRuntimeManager"), "getJobStreams",
                new Object[] {"optionsStreams"}, new String[] {String.class.getName()});
        List<String> found = new ArrayList<>();
        streams.forEach(stream -> found.add(stream.getStageName() + "=" + stream.getUrl()));
        assertEquals(Arrays.asList("read=file:/data/a.txt", "inner.deep=file:/data/b.txt"), found);
    }

    @Test
    void theRulesRefuseAnUnknownStageOrAProtocolOtherThanFileAndPassATaskWithoutOptions() {
        NonExistentStageRule stages = ctx.getBean(NonExistentStageRule.class);
        NotFileProtocolRule protocols = ctx.getBean(NotFileProtocolRule.class);
        // Each passes both rules: null options have nothing to check, and esfile and webhdfs
        // locations are accepted.
        for (JobOptions valid : Arrays.asList(null, options("inner.deep", "esfile://localhost/c"), options("read", "webhdfs://h/c"))) {
            assertTrue(stages.validate(task(valid)).isSuccess() && protocols.validate(task(valid)).isSuccess());
        }
        // Stage names are matched case-sensitively, so "Read" is unknown; its file URL still
        // satisfies the protocol rule.
        JobOptions unknown = options("Read", "file:/c");
        assertEquals("Read", stages.validate(task(unknown)).getErrors().get(0).getName());
        assertTrue(protocols.validate(task(unknown)).isSuccess());
        // An http location fails only the protocol rule, and the error is named after the stage.
        JobOptions http = options("read", "http://h/c");
        assertTrue(stages.validate(task(http)).isSuccess());
        assertEquals("read", protocols.validate(task(http)).getErrors().get(0).getName());
    }

    @Test
    void aFinishedJobMailsTheNotificationsItsEndMeets() throws Exception {
        // dynamicPort replaces the fixed port, so the port the server actually bound is read back
        // from getSmtp().
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        try {
            NotificationConfigurationProviderImpl settings = ctx.getBean(NotificationConfigurationProviderImpl.class);
            settings.setSmtpHost("127.0.0.1");
            settings.setSmtpPort(mail.getSmtp().getPort());
            DataflowVersionDefinition flow = flow(input("mail.txt", "m").toURI().toString(), new File(DIR, "out2.txt"));
            // The job succeeds, so only the "succeeded" notification matches; its address and the
            // address added through the options both appear as recipients.
            flow.getNotifications().add(notification("failed", "oncall@example.com"));
            flow.getNotifications().add(notification("succeeded", "ops@example.com"));
            JobOptions options = new JobOptions();
            options.getNotificationAddresses().add("me@example.com");
            String id = jobs.submitJobDataflow(flow, options).getJobId();
            assertTrue(jobs.waitForJob(id, 100, 20000));
            // Mail arrives after the job ends, so the wait is up to 100 polls of 100 ms for the
            // two expected messages.
            for (int i = 0; i < 100 && mail.getReceivedMessages().length < 2; i++) {
                Thread.sleep(100);
            }
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(2, received.length);
            assertEquals("Job " + id + " succeeded", received[0].getSubject());
            assertEquals("[ops@example.com, me@example.com]", Arrays.toString(received[0].getRecipients(Message.RecipientType.TO)));
        } finally {
            mail.stop();
        }
    }

    @Test
    void aUrlStaysAndAPathBecomesAClientStreamThatShowsInTheSubmitInfo() throws Exception {
        // A value that is already a URL is kept as is, while a local path, with or without a drive
        // letter, becomes an esclient URL.
        assertEquals("file:/data/in.csv", DataSourceLocationBuilder.createLocation("file:/data/in.csv").getUrl());
        assertEquals("esclient:C:/data/in.csv", DataSourceLocationBuilder.createLocation("C:/data/in.csv").getUrl());
        String client = DataSourceLocationBuilder.createLocation("/options/in.csv").getUrl();
        // ClientHandler cannot open the stream, so the job's result is not asserted; only the file
        // resources recorded at submit time are checked.
        JobSubmitInfo info = jobs.submitJobDataflow(flow(client, new File(DIR, "out3.txt")), null);
        jobs.waitForJob(info.getJobId(), 100, 20000);
        List<String> found = new ArrayList<>();
        info.getFileResources().forEach(resource -> found.add(resource.getStageName() + "=" + resource.getUrl()));
        assertEquals(Arrays.asList("read=esclient:/options/in.csv"), found);
    }

    private static void register(String name, Stage stage, Class<?> settings) throws Exception {
        StageMetadata metadata = new StageMetadata();
        metadata.setName(name);
        metadata.setSettingsClassname(settings.getName());
        // The stage object itself and its settings class are bound under the name set in the
        // metadata.
        ctx.getBean(StageRuntimeManager.class).register(new StageRegistration(metadata,
                new AnnotatedStageRegistrationConfiguration(stage, settings)), false);
    }

    private static String stage(String name, String label, String settings) {
        // The inner settings XML is escaped into the text of the settings element; for example,
        // label "read" with "<location>file:/data/a.txt</location>" yields &lt;settings
        // file="x"&gt;&lt;location&gt;file:/data/a.txt&lt;/location&gt;&lt;/settings&gt;.
        return "<stages><stageName>" + name + "</stageName><label>" + label + "</label><settings>&lt;settings file=\"x\"&gt;"
                + settings.replace("<", "&lt;").replace(">", "&gt;") + "&lt;/settings&gt;</settings></stages>";
    }

    private static DataflowVersionDefinition flow(String location, File out) {
        DataflowVersionDefinition flow = new DataflowVersionDefinition();
        // The writer writes into the file named in its file attribute, and the reader's location
        // comes from the location element.
        flow.getStages().add(new DataflowStageDefinition("optionsUpper", "write", "<settings file=\"" + out + "\"/>"));
        flow.getStages().add(new DataflowStageDefinition("optionsReader", "read", "<settings><location>" + location + "</location></settings>"));
        // Joins output port 0 of "read" to input port 0 of "write".
        flow.getChannels().add(new DataflowVersionDefinition.Channel("read", 0, "write", 0));
        return flow;
    }

    /**
     * Overrides the location of one stage, named as the validation rules and job see it, for
     * example "inner.deep" inside the subflow.
     */
    private static JobOptions options(String stage, String url) {
        JobOptions options = new JobOptions();
        StreamLocation location = new StreamLocation();
        location.setUrl(url);
        options.setLocation(stage, location);
        return options;
    }

    private static JobTask task(JobOptions options) {
        // Only the job name and options are supplied, and the name ties the rules to the saved
        // optionsStreams flow.
        return new JobTask() {
            public String getJobName() {
                return "optionsStreams";
            }

            public JobOptions getJobOptions() {
                return options;
            }
        };
    }

    private static DataflowVersionDefinition.Notification notification(String condition, String address) {
        DataflowVersionDefinition.Notification notification = new DataflowVersionDefinition.Notification();
        notification.getConditions().add(condition);
        notification.getAddresses().add(address);
        return notification;
    }

    private static File input(String name, String... lines) throws IOException {
        File file = new File(DIR, name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    public static class LocationSettings implements Settings, URLProvider {
        URL url;

        @Override
        public ValidationResults initialize(String settings) throws StageException {
            try {
                // The location element of the settings XML is unmarshalled into a URL; any parse
                // or URL failure surfaces as StageException during initialization.
                url = new StreamLocationUnmarshaller(com.g1.cdq.util.XMLUtil.createDocument(settings).getDocumentElement()).getUrl();
            } catch (Exception e) {
                throw new StageException(e);
            }
            return new ValidationResults();
        }

        @Override
        public URL getURL() {
            return url;
        }
    }

    /** esclient until its handler is there: locations parse, streams do not open. */
    @StreamProtocolHandler(protocol = "esclient")
    public static class ClientHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("No client stream " + url);
        }
    }
}
