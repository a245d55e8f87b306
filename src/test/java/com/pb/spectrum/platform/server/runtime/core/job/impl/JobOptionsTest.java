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
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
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
    private static final File DIR = new File(System.getProperty("g1.server.dir", "target/server"), "job7");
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
            new URL("esclient:/probe");
        } catch (MalformedURLException e) {
            HANDLERS.postProcessAfterInitialization(CLIENT, "client");
        }
        for (Object[] stage : new Object[][] {{"job7Reader", new ReaderStage(), LocationSettings.class},
                {"job7Upper", new JobRuntimeManagerImplTest.UpperWriterStage(), JobRuntimeManagerImplTest.FileSettings.class}}) {
            StageMetadata metadata = new StageMetadata();
            metadata.setName((String) stage[0]);
            metadata.setSettingsClassname(((Class<?>) stage[2]).getName());
            ctx.getBean(StageRuntimeManager.class).register(new StageRegistration(metadata,
                    new AnnotatedStageRegistrationConfiguration((Stage) stage[1], (Class<?>) stage[2])), false);
        }
        String xml = "<dataflow><name>job7Streams</name>" + stage("job7Reader", "read", "<location>file:/data/a.txt</location>")
                + "<stages><stageName>job7Sub</stageName><label>sub</label><childDataflowVersionDefinition><name>inner</name>"
                + stage("job7Reader", "deep", "<location>file:/data/b.txt</location>") + stage("job7Upper", "write", "")
                + "</childDataflowVersionDefinition></stages></dataflow>";
        DataflowConfigurationProviderImpl.DATAFLOWS_DIR.mkdirs();
        Files.write(new File(DataflowConfigurationProviderImpl.DATAFLOWS_DIR, "job7Streams.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        HANDLERS.postProcessBeforeDestruction(CLIENT, "client");
        ctx.close();
    }

    @Test
    void aLocationOverriddenByTheJobOptionsIsReadInstead() throws Exception {
        File out = new File(DIR, "out1.txt");
        JobOptions options = options("read", input("other.txt", "other").toURI().toString());
        String id = jobs.submitJobDataflow(flow(input("own.txt", "own").toURI().toString(), out), options).getJobId();
        assertTrue(jobs.waitForJob(id, 100, 20000));
        assertEquals(Arrays.asList("OTHER"), Files.readAllLines(out.toPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theStreamsOfADataflowAndItsSubflowAreListedOverJmx() throws Exception {
        List<StageStreamLocation> streams = (List<StageStreamLocation>) ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.pb.spectrum.platform.runtime:manager=JobRuntimeManager"), "getJobStreams",
                new Object[] {"job7Streams"}, new String[] {String.class.getName()});
        List<String> found = new ArrayList<>();
        streams.forEach(stream -> found.add(stream.getStageName() + "=" + stream.getUrl()));
        assertEquals(Arrays.asList("read=file:/data/a.txt", "inner.deep=file:/data/b.txt"), found);
    }

    @Test
    void theRulesRefuseAnUnknownStageOrAProtocolOtherThanFileAndPassATaskWithoutOptions() {
        NonExistentStageRule stages = ctx.getBean(NonExistentStageRule.class);
        NotFileProtocolRule protocols = ctx.getBean(NotFileProtocolRule.class);
        for (JobOptions valid : Arrays.asList(null, options("inner.deep", "esfile://localhost/c.txt"), options("read", "webhdfs://h/c"))) {
            assertTrue(stages.validate(task(valid)).isSuccess());
            assertTrue(protocols.validate(task(valid)).isSuccess());
        }
        JobOptions unknown = options("Read", "file:/c.txt");
        assertEquals("Read", stages.validate(task(unknown)).getErrors().get(0).getName());
        assertTrue(protocols.validate(task(unknown)).isSuccess());
        JobOptions http = options("read", "http://host/c.txt");
        assertTrue(stages.validate(task(http)).isSuccess());
        assertEquals("read", protocols.validate(task(http)).getErrors().get(0).getName());
    }

    @Test
    void aLocationIsAUrlOrAClientPath() {
        assertEquals("file:/data/in.csv", DataSourceLocationBuilder.createLocation("file:/data/in.csv").getUrl());
        assertEquals("esclient:/data/in.csv", DataSourceLocationBuilder.createLocation("C:/data/in.csv").getUrl());
        assertEquals("esclient:/data/in.csv", DataSourceLocationBuilder.createLocation("/data/in.csv").getUrl());
    }

    @Test
    void aFinishedJobMailsTheNotificationsItsEndMeets() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        try {
            NotificationConfigurationProviderImpl settings = ctx.getBean(NotificationConfigurationProviderImpl.class);
            settings.setSmtpHost("127.0.0.1");
            settings.setSmtpPort(mail.getSmtp().getPort());
            DataflowVersionDefinition flow = flow(input("mail.txt", "m").toURI().toString(), new File(DIR, "out2.txt"));
            flow.getNotifications().add(notification("failed", "oncall@example.com"));
            flow.getNotifications().add(notification("succeeded", "ops@example.com"));
            JobOptions options = new JobOptions();
            options.getNotificationAddresses().add("me@example.com");
            String id = jobs.submitJobDataflow(flow, options).getJobId();
            assertTrue(jobs.waitForJob(id, 100, 20000));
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
    void aClientStreamLocationShowsInTheSubmitInfo() throws Exception {
        JobSubmitInfo info = jobs.submitJobDataflow(flow("esclient:/job7/in.csv", new File(DIR, "out3.txt")), null);
        jobs.waitForJob(info.getJobId(), 100, 20000);
        FileResource resource = info.getFileResources().iterator().next();
        assertEquals(1, info.getFileResources().size());
        assertEquals("read esclient:/job7/in.csv", resource.getStageName() + " " + resource.getUrl());
    }

    private static String stage(String name, String label, String settings) {
        return "<stages><stageName>" + name + "</stageName><label>" + label + "</label><settings>&lt;settings file=\"x\"&gt;"
                + settings.replace("<", "&lt;").replace(">", "&gt;") + "&lt;/settings&gt;</settings></stages>";
    }

    private static DataflowVersionDefinition flow(String location, File out) {
        DataflowVersionDefinition flow = new DataflowVersionDefinition();
        flow.getStages().add(new DataflowStageDefinition("job7Upper", "write", "<settings file=\"" + out + "\"/>"));
        flow.getStages().add(new DataflowStageDefinition("job7Reader", "read", "<settings><location>" + location + "</location></settings>"));
        flow.getChannels().add(new DataflowVersionDefinition.Channel("read", 0, "write", 0));
        return flow;
    }

    private static JobOptions options(String stage, String url) {
        JobOptions options = new JobOptions();
        StreamLocation location = new StreamLocation();
        location.setUrl(url);
        options.setLocation(stage, location);
        return options;
    }

    private static JobTask task(JobOptions options) {
        return new JobTask() {
            public String getJobName() {
                return "job7Streams";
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

    /** Settings {@code <settings><location>URL</location></settings>}. */
    public static class LocationSettings implements Settings, URLProvider {
        URL url;

        @Override
        public ValidationResults initialize(String settings) throws StageException {
            try {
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

    /** Writes each line of its location as a row with the field "line". */
    static class ReaderStage implements Stage {
        @Override
        public void execute(com.g1.dcg.stage.StageContext context) throws StageException {
            URL url = ((LocationSettings) context.getSettings()).url;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    DataMap row = new DataMapFactoryImpl().create();
                    row.put("line", line);
                    context.getOutputPort(0).write(row);
                }
            } catch (IOException e) {
                throw new StageException(e);
            }
        }
    }

    /** The esclient protocol until its handler is there: locations parse, streams do not open. */
    @StreamProtocolHandler(protocol = "esclient")
    public static class ClientHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("No client stream " + url);
        }
    }
}
