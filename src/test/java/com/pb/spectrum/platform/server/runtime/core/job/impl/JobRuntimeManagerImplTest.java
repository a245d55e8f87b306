/*
 * Runs a real runtime server and drives jobs through JobRuntimeManagerImpl end to end, checking
 * their statuses in JobTransactionProvider and the files their stages write. Setup starts the
 * server, registers a stage that always throws, and deploys a CAR built on the fly from the nested
 * reader, upper-case writer and settings classes, then waits until both stages are registered.
 * Each test builds a two-stage dataflow with flow() over an input file from input(), submits it,
 * waits for it and checks its final status, comment, events or output. The context and the beans
 * taken from it are static and shared by all tests; the restart test replaces them by closing the
 * context and calling connect() on a new one.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.MalformedRecordReporter;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.impl.DataMapFactoryImpl;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.impl.DataflowConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.job.impl.JobConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStatusEvent;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class JobRuntimeManagerImplTest {
    /**
     * Working folder for the input and output files, under the g1.server.dir property, or under
     * target/server when that property is unset.
     */
    private static final File DIR = new File(System.getProperty("g1.server.dir", "target/server"), "jobs");
    private static ConfigurableApplicationContext ctx;
    private static JobRuntimeManagerImpl jobs;
    private static JobTransactionProvider transactions;
    /**
     * Kept so that stop() can delete the deployed CAR again.
     */
    private static File car;

    @BeforeAll
    static void start() throws Exception {
        // connect() must fill ctx before dropCar() looks up the stage manager, and DIR must exist
        // before the tests write input files into it.
        connect(RuntimeServer.start());
        DIR.mkdirs();
        car = dropCar();
    }

    /**
     * Binds the static fields to a started context; the restart test calls it again so they point
     * at the new server's beans, and jobFail is registered there too.
     */
    private static void connect(ConfigurableApplicationContext started) throws Exception {
        ctx = started;
        jobs = ctx.getBean(JobRuntimeManagerImpl.class);
        transactions = ctx.getBean(JobTransactionProvider.class);
        StageMetadata fail = new StageMetadata();
        fail.setName("jobFail");
        // jobFail throws on every run; the failure test expects its message, broken on purpose, to
        // become the failed job's comment.
        ctx.getBean(StageRuntimeManager.class).register(new StageRegistration(fail, new AnnotatedStageRegistrationConfiguration(
                (Stage) context -> { throw new StageException("broken on purpose"); }, null)), false);
    }

    @AfterAll
    static void stop() throws IOException {
        // Removes the CAR from the deploy folder so it is not left there for a later server
        // started on the same folder.
        Files.deleteIfExists(car.toPath());
        ctx.close();
    }

    @Test
    void aJobOfTwoStagesRunsToSucceededByDefinitionAndByExposedName() throws Exception {
        // Synchronized because the listener may be called on job threads while the test thread
        // reads the list.
        List<String> statuses = Collections.synchronizedList(new ArrayList<>());
        // Records each event as job ID plus status, e.g. "<id> running"; the listener stays
        // registered, so only the first job's events are checked, before the second job starts.
        EventListener<JobStatusEvent> listener = event -> statuses.add(event.getJobId() + " " + event.getStatus());
        ctx.getBean(ProductEventRuntimePublisher.class).registerListener(listener, JobStatusEvent.class);
        File out = new File(DIR, "out1.txt");
        // An empty name gives a dataflow submitted by definition rather than by name; delay 0 lets
        // the reader write its two rows without waiting.
        String id = jobs.submitJobDataflow(flow("", input("in1.txt", "alpha", "beta"), 0, "jobUpper", out), null).getJobId();
        assertTrue(jobs.waitForJob(id, 100, 20000));
        assertEquals("succeeded", transactions.getJob(id).getStatus());
        assertEquals(Arrays.asList("ALPHA", "BETA"), Files.readAllLines(out.toPath()));
        // Exactly three events, in this order, are published for the job.
        assertEquals(Arrays.asList(id + " running", id + " reporting", id + " succeeded"), statuses);

        File exposedOut = new File(DIR, "out2.txt");
        DataflowVersionDefinition exposed = flow("jobExposed", input("in2.txt", "gamma"), 0, "jobUpper", exposedOut);
        // The exported XML is written as jobExposed.xml into the dataflows folder, created first
        // if needed; the by-name submission that follows finds the dataflow there.
        DataflowConfigurationProviderImpl.DATAFLOWS_DIR.mkdirs();
        Files.write(new File(DataflowConfigurationProviderImpl.DATAFLOWS_DIR, "jobExposed.xml").toPath(),
                ctx.getBean(DataflowConfigurationProvider.class).exportDataflow(exposed).getBytes(StandardCharsets.UTF_8));
        id = jobs.submitJob("jobExposed", new JobOptions()).getJobId();
        assertTrue(jobs.waitForJob(id, 100, 20000));
        assertEquals("succeeded", transactions.getJob(id).getStatus());
        assertEquals(Arrays.asList("GAMMA"), Files.readAllLines(exposedOut.toPath()));
    }

    @Test
    void invalidDataflowsAreRefused() throws Exception {
        File in = input("in3.txt", "x");
        // No stage is registered as jobNoSuchStage, so validation refuses the flow before any job
        // runs.
        assertThrows(ValidationException.class, () -> jobs.submitJobDataflow(flow("", in, 0, "jobNoSuchStage", null), null));
        DataflowVersionDefinition noFile = flow("", in, 0, "jobUpper", null);
        // Index 0 is the sink, since flow() adds it first; settings without a file attribute make
        // FileSettings.initialize report No file, which the submission turns into a
        // ValidationException.
        noFile.getStages().get(0).setSettings("<settings/>");
        assertThrows(ValidationException.class, () -> jobs.submitJobDataflow(noFile, null));
        // No dataflow named jobNotExposed has been written to the dataflows folder, so submitting
        // it by name throws.
        assertThrows(JobRuntimeException.class, () -> jobs.submitJob("jobNotExposed", null));
    }

    @Test
    void cancelWhilePausedEndsCancelledWithItsComment() throws Exception {
        // Fifty rows at a 100 ms delay keep the reader busy for about 5 s (50 × 100 ms), long
        // enough to pause and cancel the job while it still runs.
        String[] lines = new String[50];
        Arrays.fill(lines, "slow");
        DataflowVersionDefinition flow = flow("jobSlow", input("in4.txt", lines), 100, "jobUpper", new File(DIR, "out4.txt"));
        String id = jobs.submitJobDataflow(flow, null).getJobId();
        // Pausing is only tried once the job is running, so the test polls for that status first.
        awaitStatus(id, "running");
        jobs.pauseJob(id, "jobOther"); // another job's name does not reach this one
        assertEquals("running", transactions.getJob(id).getStatus());
        // The status already reads paused when the call returns, so pauseJob updates the job
        // record before returning.
        jobs.pauseJob(id, "jobSlow");
        assertEquals("paused", transactions.getJob(id).getStatus());
        // The third argument is the comment expected on the final status.
        jobs.cancelJob(id, "jobSlow", "stopped by the test");
        assertTrue(jobs.waitForJob(id, 100, 20000));
        JobStatus status = transactions.getJob(id);
        assertEquals("cancelled", status.getStatus());
        assertEquals("stopped by the test", status.getComment());
    }

    @Test
    void aStageThatThrowsOrReportsMoreMalformedRecordsThanTheMaximumFailsTheJob() throws Exception {
        // jobFail sits in the sink slot with no output file; the reader still runs, but the
        // throwing stage fails the job.
        String id = jobs.submitJobDataflow(flow("", input("in5.txt", "a"), 0, "jobFail", null), null).getJobId();
        assertTrue(jobs.waitForJob(id, 100, 20000));
        assertEquals("failed", transactions.getJob(id).getStatus());
        assertEquals("broken on purpose", transactions.getJob(id).getComment());

        // With a maximum of 1, one malformed record is allowed and two are not: in6 has one empty
        // line and succeeds, in7 has two and fails.
        ctx.getBean(JobConfigurationProviderImpl.class).setMaximumMalformedRecords(1);
        try {
            assertEquals("succeeded", run(input("in6.txt", "a", "", "b")));
            assertEquals("failed", run(input("in7.txt", "a", "", "", "b")));
        } finally {
            // Puts the limit back to 100 whatever the assertions did, so later jobs on the shared
            // server are not held to a limit of 1.
            ctx.getBean(JobConfigurationProviderImpl.class).setMaximumMalformedRecords(100);
        }
    }

    /** Started again on its folder, the server fails only its own unfinished jobs and process flows, and their rows. */
    @Test
    void aRestartFailsWhatTheStoppedServerLeftUnfinishedAndDeletesThoseJobsReportRows() throws Exception {
        // Jobs and process flows created with this server's own agent identifier are the ones the
        // restart treats as its own.
        String agent = ctx.getBean(PlatformRuntimeManager.class).getAgentRuntimeIdentifier().toString();
        // A per-run suffix keeps these IDs apart from those of earlier runs on the same server
        // folder.
        String run = String.valueOf(System.nanoTime());
        // Left paused, that is unfinished, so the restart must fail it.
        transactions.createJob("jobs-left" + run, "left", agent, "<dataflow/>");
        transactions.updateJobStatus("jobs-left" + run, "paused", null);
        // The number createJob returns is used after the restart: left, done and other take
        // consecutive numbers, so the next job must get done + 2.
        int done = transactions.createJob("jobs-done" + run, "done", agent, "<dataflow/>");
        transactions.updateJobStatus("jobs-done" + run, "succeeded", null);
        // Owned by another agent, so the restart must leave it in its initial ready status.
        transactions.createJob("jobs-other" + run, "other", "otherhost:1", "<dataflow/>");
        // An unfinished process flow of this agent; after the restart its properties file must say
        // failed.
        ctx.getBean(ProcessFlowTransactionProvider.class).createProcessFlow("jobs-flow" + run, "flow", agent, null);
        try (Connection c = ctx.getBean(ReportRuntimeManager.class).getReportingDatasource().getConnection()) {
            for (String job : new String[] {"jobs-left" + run, "jobs-done" + run}) {
                // RPT_JOBS comes from the CAR's schema; one row per job shows which jobs' rows the
                // restart deletes.
                PreparedStatement insert = c.prepareStatement("INSERT INTO RPT_JOBS (JOB_ID, TABLESPACE_ID) VALUES (?, 'x')");
                insert.setString(1, job);
                insert.execute();
            }
        }
        // Stops this server and starts a new one on the same folder; connect() rebinds ctx, jobs
        // and transactions to it.
        ctx.close();
        connect(RuntimeServer.start());

        assertEquals("failed", transactions.getJob("jobs-left" + run).getStatus());
        assertEquals("succeeded", transactions.getJob("jobs-done" + run).getStatus());
        assertEquals("ready", transactions.getJob("jobs-other" + run).getStatus());
        // E.g. if done got 7, other got 8, so a new job must get 9, which shows the numbering goes
        // on across the restart.
        assertEquals(done + 2, transactions.createJob("jobs-next" + run, "next", agent, "<dataflow/>"));
        try (Connection c = ctx.getBean(ReportRuntimeManager.class).getReportingDatasource().getConnection()) {
            PreparedStatement select = c.prepareStatement("SELECT JOB_ID FROM RPT_JOBS WHERE JOB_ID LIKE ?");
            select.setString(1, "%" + run);
            ResultSet rs = select.executeQuery();
            // Exactly one row matches the run suffix and it is jobs-done's; the failed job's row
            // was deleted.
            assertTrue(rs.next() && ("jobs-done" + run).equals(rs.getString(1)) && !rs.next(), "only the finished job's row stays");
        }
        Properties flow = new Properties();
        // The process flow's state is a properties file named by its ID under
        // app/transactions/processflows in the server folder.
        try (InputStream in = new FileInputStream(new File(System.getProperty("g1.server.dir"),
                "app/transactions/processflows/jobs-flow" + run + ".properties"))) {
            flow.load(in);
        }
        assertEquals("failed", flow.getProperty("state"));
    }

    /**
     * Runs a reader-to-jobUpper job over the given file, writes to <name>.out in DIR, and returns
     * the status once the wait succeeds.
     */
    private static String run(File in) throws Exception {
        String id = jobs.submitJobDataflow(flow("", in, 0, "jobUpper", new File(DIR, in.getName() + ".out")), null).getJobId();
        assertTrue(jobs.waitForJob(id, 100, 20000));
        return transactions.getJob(id).getStatus();
    }

    private static void awaitStatus(String id, String status) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, and the assertion then fails with the last
        // status seen if it never matched.
        for (int i = 0; i < 200 && !status.equals(transactions.getJob(id).getStatus()); i++) {
            Thread.sleep(50);
        }
        assertEquals(status, transactions.getJob(id).getStatus());
    }

    /** The sink stage listed first: the channel, not the list, gives the order. */
    private static DataflowVersionDefinition flow(String name, File in, int delay, String sink, File out) {
        DataflowVersionDefinition flow = new DataflowVersionDefinition();
        flow.setName(name);
        // A null output file leaves the sink's settings null; otherwise the path is written in as
        // File.toString() gives it.
        flow.getStages().add(new DataflowStageDefinition(sink, "write", out == null ? null : "<settings file=\"" + out + "\"/>"));
        // The delay is in milliseconds, as ReaderStage passes it straight to Thread.sleep.
        flow.getStages().add(new DataflowStageDefinition("jobReader", "read", "<settings file=\"" + in + "\" delay=\"" + delay + "\"/>"));
        flow.getChannels().add(new DataflowVersionDefinition.Channel("read", 0, "write", 0));
        return flow;
    }

    private static File input(String name, String... lines) throws IOException {
        File file = new File(DIR, name);
        // Each string becomes one line of the file, so an empty string gives an empty line, the
        // malformed case of UpperWriterStage.
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /** Builds a CAR of the two file stages beside the deploy folder, moves it in whole and waits for its stages. */
    private static File dropCar() throws Exception {
        // Built in the deploy folder's parent so no half-written CAR ever sits in the deploy
        // folder.
        File built = new File(RuntimeSystemUtils.DEPLOY_DIR, "../jobs.car");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(built))) {
            // The descriptor names the data schema file and the two stages; spec() gives each
            // stage its class, stage name and settings class.
            put(out, CARVerifier.DESCRIPTOR, "{\"name\": \"jobs\", \"dataSchema\": \"jobs-schema.xml\", \"stages\": ["
                    + spec(ReaderStage.class, "jobReader") + ", "
                    + spec(UpperWriterStage.class, "jobUpper") + "]}");
            // Declares RPT_JOBS with JOB_ID and TABLESPACE_ID, the table the restart test inserts
            // into and ReaderStage lists in its annotation.
            put(out, "jobs-schema.xml", "<!DOCTYPE database SYSTEM \"http://db.apache.org/torque/dtd/database.dtd\"><database name=\"jobs\"><table name=\"RPT_JOBS\"><column name=\"JOB_ID\" type=\"VARCHAR\" "
                    + "size=\"64\"/><column name=\"TABLESPACE_ID\" type=\"VARCHAR\" size=\"64\"/></table></database>");
            // Each stage class gets an interface file at its class path plus .xml: the reader has
            // one output port, the writer one input port.
            put(out, path(ReaderStage.class) + ".xml", "<stageInterface><outputPort/></stageInterface>");
            put(out, path(UpperWriterStage.class) + ".xml", "<stageInterface><inputPort/></stageInterface>");
            // The compiled classes are copied from the test classpath; nested class names contain
            // '$', which path() keeps, so the entries match the class file names.
            for (Class<?> type : List.of(ReaderStage.class, UpperWriterStage.class, FileSettings.class)) {
                out.putNextEntry(new ZipEntry(path(type) + ".class"));
                try (InputStream in = type.getClassLoader().getResourceAsStream(path(type) + ".class")) {
                    in.transferTo(out);
                }
            }
        }
        File target = new File(RuntimeSystemUtils.DEPLOY_DIR, "jobs.car");
        // ATOMIC_MOVE makes the CAR appear complete in one step; if the two folders cannot be
        // moved between atomically, the move throws instead of copying.
        Files.move(built.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        StageRuntimeManager stages = ctx.getBean(StageRuntimeManager.class);
        // Stages are registered some time after the move, so this polls up to 150 times at 100 ms,
        // about 15 s, until both are present.
        for (int i = 0; i < 150 && (stages.getRegisteredStage("jobReader") == null || stages.getRegisteredStage("jobUpper") == null); i++) {
            Thread.sleep(100);
        }
        assertTrue(stages.getRegisteredStage("jobReader") != null && stages.getRegisteredStage("jobUpper") != null);
        return target;
    }

    private static String spec(Class<?> type, String name) {
        // Both stages use FileSettings as their settings class.
        return "{\"classname\": \"" + type.getName() + "\", \"metadata\": {\"name\": \"" + name
                + "\", \"settingsClassname\": \"" + FileSettings.class.getName() + "\"}}";
    }

    private static String path(Class<?> type) {
        // Turns a class name into its resource path, e.g. a.b.C$D becomes a/b/C$D.
        return type.getName().replace('.', '/');
    }

    private static void put(JarOutputStream out, String name, String text) throws IOException {
        // Starting a new entry closes the previous one, so callers simply call put() in sequence.
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Settings {@code <settings file="..." delay="..."/>}; the file is required. */
    public static class FileSettings implements Settings {
        /**
         * Read directly by both stages once initialize() has run.
         */
        File file;
        long delay;

        @Override
        public ValidationResults initialize(String settings) throws StageException {
            ValidationResults results = new ValidationResults();
            try {
                org.w3c.dom.Element root = com.g1.cdq.util.XMLUtil.createDocument(settings).getDocumentElement();
                // A missing file is reported as a validation error rather than thrown, and parsing
                // goes on.
                if (root.getAttribute("file").isEmpty()) {
                    results.addError("No file");
                }
                file = new File(root.getAttribute("file"));
                // An absent delay means 0; a non-numeric one throws NumberFormatException, which
                // the catch below wraps.
                delay = root.getAttribute("delay").isEmpty() ? 0 : Long.parseLong(root.getAttribute("delay"));
            } catch (Exception e) {
                // Any parse failure, bad XML included, becomes a StageException rather than a
                // validation error.
                throw new StageException(e);
            }
            return results;
        }
    }

    /** Writes each line of its file as a row with the field "line". */
    @DataflowStage(name = "jobReader", settingsClass = FileSettings.class, tables = "RPT_JOBS")
    public static class ReaderStage implements Stage {
        @Override
        public void execute(StageContext context) throws StageException {
            FileSettings settings = (FileSettings) context.getSettings();
            try {
                // Reads the whole file at once, then sends one row per line to output port 0.
                for (String line : Files.readAllLines(settings.file.toPath())) {
                    DataMap row = new DataMapFactoryImpl().create();
                    row.put("line", line);
                    context.getOutputPort(0).write(row);
                    // Sleeps after every row, the last one included; with delay 0 there is no
                    // wait.
                    Thread.sleep(settings.delay);
                }
            } catch (IOException | InterruptedException e) {
                // A read failure and an interrupted sleep both end the stage with a
                // StageException.
                throw new StageException(e);
            }
        }
    }

    /** Writes the field "line" of each row, upper-cased, to its file; an empty line is a malformed record. */
    @DataflowStage(name = "jobUpper", settingsClass = FileSettings.class)
    public static class UpperWriterStage implements Stage {
        @Override
        public void execute(StageContext context) throws StageException {
            // FileWriter replaces any existing content, so a rerun rewrites the output instead of
            // appending to it.
            try (Writer out = new FileWriter(((FileSettings) context.getSettings()).file, StandardCharsets.UTF_8)) {
                // Reads until the input port returns null, which marks the end of input.
                for (DataMap row = context.getInputPort(0).read(); row != null; row = context.getInputPort(0).read()) {
                    String line = (String) row.get("line");
                    // Empty lines are reported instead of written, so they count toward the job's
                    // malformed record maximum and leave no line in the output.
                    if (line.isEmpty()) {
                        ((MalformedRecordReporter) context.getInterface(MalformedRecordReporter.class)).reportMalformedRecord(row);
                    } else {
                        // Each line ends with \n whatever the platform.
                        out.write(line.toUpperCase() + "\n");
                    }
                }
            } catch (IOException e) {
                throw new StageException(e);
            }
        }
    }
}
