/*
 * Boots the runtime server once and registers three test stages: pfMark appends its stage id to
 * RAN, pfFail always throws, and pfSlow writes 400 rows with a 25 ms pause after each, so it runs
 * for about 10 s. Dataflow pfFirst is registered in memory, while pfSecond exists only as an
 * exported XML file in the dataflows folder, and process flow pfFlow (pfFirst then pfSecond) is
 * marshalled into the process-flows folder. Tests can therefore run flows both from a definition
 * and by exposed name. Each test submits a flow, waits for it through await, and checks the flow
 * state, the order of labels in RAN and the statuses of the jobs recorded for the flow. RAN is
 * shared by every test and never cleared, so assertions only look at its tail or at its growth
 * from a count taken first.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.impl.DataMapFactoryImpl;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;
import com.pb.spectrum.platform.server.common.scheduling.task.impl.TaskProviderImpl;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.impl.DataflowConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.exposure.impl.ExposureConfigurationProviderImpl;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition.Activity;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition.Transition;
import com.pb.spectrum.platform.server.config.api.processflow.impl.ActivityMetadataImpl;
import com.pb.spectrum.platform.server.config.api.processflow.impl.ActivityRegistrationImpl;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.task.processflow.ProcessFlowRunner;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.impl.ProcessFlowTransactionProviderImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class ProcessFlowRuntimeManagerImplTest {
    /** The labels of the pfMark stages in the order they ran. */
    private static final List<String> RAN = Collections.synchronizedList(new ArrayList<>());
    /**
     * Static so the one server started in start serves every test; the three beans below come from
     * it.
     */
    private static ConfigurableApplicationContext ctx;
    private static ProcessFlowRuntimeManagerImpl flows;
    private static ProcessFlowTransactionProviderImpl flowRecords;
    private static JobTransactionProvider jobs;

    @BeforeAll
    static void start() throws Exception {
        ctx = RuntimeServer.start();
        flows = ctx.getBean(ProcessFlowRuntimeManagerImpl.class);
        flowRecords = ctx.getBean(ProcessFlowTransactionProviderImpl.class);
        jobs = ctx.getBean(JobTransactionProvider.class);
        // The stage id seen here is the label given to dataflow, so a run of pfFirst adds "first"
        // and a run of pfSecond adds "second".
        register("pfMark", context -> RAN.add(((ServerStageContext) context).getStageId()));
        register("pfFail", context -> {
            throw new StageException("broken on purpose");
        });
        // 400 rows at 25 ms each keep the stage busy for roughly 10 s, long enough for a test to
        // see the activity running and stop it.
        register("pfSlow", context -> {
            for (int i = 0; i < 400; i++) {
                DataMap row = new DataMapFactoryImpl().create();
                context.getOutputPort(0).write(row);
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep is turned into a StageException, so the stage
                    // ends instead of writing further rows.
                    throw new StageException(e);
                }
            }
        });
        // pfFirst is known only through this registration and is never written to disk.
        flows.register(dataflow("pfFirst", "pfMark", "first"));
        DataflowConfigurationProviderImpl.DATAFLOWS_DIR.mkdirs();
        // pfSecond is written only as a file, so a flow using it shows that dataflows are also
        // resolved from the dataflows folder; the export string is stored as UTF-8.
        Files.write(new File(DataflowConfigurationProviderImpl.DATAFLOWS_DIR, "pfSecond.xml").toPath(), ctx.getBean(
                DataflowConfigurationProvider.class).exportDataflow(dataflow("pfSecond", "pfMark", "second")).getBytes(StandardCharsets.UTF_8));
        ExposureConfigurationProviderImpl.PROCESS_FLOWS_DIR.mkdirs();
        // Because the second activity is pfSecond, this call to flow registers nothing extra; the
        // definition is written as XML so submitProcessFlow can find pfFlow by name.
        JAXB.marshal(flow("pfFlow", "pfSecond"), new File(ExposureConfigurationProviderImpl.PROCESS_FLOWS_DIR, "pfFlow.xml"));
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void twoDataflowActivitiesRunInTransitionOrderByDefinitionAndByExposedName() throws Exception {
        // A definition with an empty name is submitted directly, without an exposed file.
        String id = flows.submitProcessFlowDefinition(flow("", "pfSecond")).getPflowId();
        assertEquals("succeeded", await(id));
        // Only the last two entries are checked because other tests add to RAN; "first" before
        // "second" shows that transition a to b decides the order, although b is listed first.
        assertEquals(Arrays.asList("first", "second"), RAN.subList(RAN.size() - 2, RAN.size()));
        // One job is recorded per activity, and each job points back to this flow id.
        List<String> jobIds = flowRecords.getJobIds(id);
        assertEquals(2, jobIds.size());
        for (String jobId : jobIds) {
            assertEquals("succeeded", jobs.getJob(jobId).getStatus());
            assertEquals(id, jobs.getJob(jobId).getProcessFlowId());
        }

        // The same pair of activities run again, this time looked up by the exposed name written
        // in start.
        id = flows.submitProcessFlow("pfFlow", new ProcessflowSettings()).getPflowId();
        assertEquals("succeeded", await(id));
        assertEquals(2, flowRecords.getJobIds(id).size());
    }

    @Test
    void aFailedSecondActivityFailsTheFlowAndStopCancelsARunningOne() throws Exception {
        // pfFailure is registered by flow as a dataflow on pfFail, so the first activity succeeds
        // and the second throws.
        String id = flows.submitProcessFlowDefinition(flow("pfFailing", "pfFailure")).getPflowId();
        assertEquals("failed", await(id));
        assertEquals(Arrays.asList("succeeded", "failed"), statuses(id));

        // pfLong runs on pfSlow; the flow is still on its second activity for about 10 s.
        id = flows.submitProcessFlowDefinition(flow("pfStopped", "pfLong")).getPflowId();
        // Polls up to 200 times at 50 ms, about 10 s, until a second job is recorded, so the stop
        // below hits the slow activity and not the first one.
        for (int i = 0; i < 200 && statuses(id).size() < 2; i++) {
            Thread.sleep(50);
        }
        flows.stopProcessFlow(id);
        assertEquals("cancelled", await(id));
        assertEquals(Arrays.asList("succeeded", "cancelled"), statuses(id));
    }

    @Test
    void unknownFlowsAndDuplicateActivitiesAreRefused() {
        // No file named pfNotExposed exists, so the lookup fails before the null settings are
        // used.
        assertThrows(ProcessFlowRuntimeException.class, () -> flows.submitProcessFlow("pfNotExposed", null));
        ActivityRegistrationImpl registration = new ActivityRegistrationImpl(new ActivityMetadataImpl("pfTwice", "Custom"), null);
        // The first registration of the name is accepted; the same name a second time is refused.
        flows.register(registration, false);
        assertThrows(ProcessFlowRuntimeException.class, () -> flows.register(registration, false));
    }

    @Test
    void aTaskRunsItsExposedFlowAndWaitsForIt() throws Exception {
        File file = new File(TaskProviderImpl.TASKS_DIR, "pfTask.xml");
        TaskProviderImpl.TASKS_DIR.mkdirs();
        // The start time is 2 s ahead, cut to whole seconds; for example 10:00:00.700 becomes
        // 10:00:02.700 and then 10:00:02, so the task fires between 1 and 2 s from now.
        Files.write(file.toPath(), ("<task><name>pfTask</name><runnableName>pfFlow</runnableName><start>"
                + OffsetDateTime.now().plusSeconds(2).truncatedTo(ChronoUnit.SECONDS) + "</start></task>").getBytes(StandardCharsets.UTF_8));
        // The provider reads the task back from the folder; get throws if no task named pfTask was
        // parsed.
        GeneralTask task = ctx.getBean(TaskProviderImpl.class).getTasks().stream()
                .filter(t -> "pfTask".equals(t.getName())).findFirst().get();
        // The file is removed once the task object is held, so later reads of the folder do not
        // see it.
        file.delete();

        int before = RAN.size();
        // pfFlow runs pfFirst and pfSecond, so the scheduled run is complete once RAN has grown by
        // 2; the loop waits up to about 10 s.
        ctx.getBean(GeneralTaskRunner.SchedulerManager.class).schedule(task);
        for (int i = 0; i < 200 && RAN.size() < before + 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 2, RAN.size());

        // Unlike the scheduler, runTask here returns only after the flow has finished, so RAN has
        // grown by 2 more right away, without polling.
        GeneralTaskRunner runner = ctx.getBean(ProcessFlowRunner.class).prototype();
        runner.setTask(task);
        runner.runTask();
        assertEquals(before + 4, RAN.size());
    }

    /**
     * Fails the test if the wait returns false, otherwise returns the flow state, such as
     * succeeded, failed or cancelled.
     */
    private static String await(String id) {
        assertTrue(flows.waitForProcessFlow(id, 100, 30000));
        return flows.getState(id);
    }

    /**
     * Job statuses in the order getJobIds returns the ids, first activity first in the tests
     * above.
     */
    private static List<String> statuses(String id) {
        return flowRecords.getJobIds(id).stream().map(jobId -> {
            try {
                return jobs.getJob(jobId).getStatus();
            } catch (Exception e) {
                // getJob throws a checked exception, which a stream lambda cannot pass on, so it
                // is wrapped unchecked.
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }

    /** The registered pfFirst, then (by transition, though listed first) the exposed or registered {@code second}. */
    private static ProcessFlowVersionDefinition flow(String name, String second) {
        ProcessFlowVersionDefinition flow = new ProcessFlowVersionDefinition();
        flow.setName(name);
        // Activity b is listed before a on purpose, so that any order seen at run time must come
        // from the transition.
        flow.getActivities().add(new Activity("b", "Dataflow", second));
        flow.getActivities().add(new Activity("a", "Dataflow", "pfFirst"));
        flow.getTransitions().add(new Transition("a", "b"));
        // pfSecond already exists as a file; any other second dataflow is registered here, on
        // pfFail for pfFailure and on pfSlow otherwise, with its own name as label.
        if (!second.equals("pfSecond")) {
            flows.register(dataflow(second, second.equals("pfFailure") ? "pfFail" : "pfSlow", second));
        }
        return flow;
    }

    /**
     * A dataflow of a single stage; the label becomes the stage id that pfMark records.
     */
    private static DataflowVersionDefinition dataflow(String name, String stage, String label) {
        DataflowVersionDefinition flow = new DataflowVersionDefinition();
        flow.setName(name);
        flow.getStages().add(new DataflowStageDefinition(stage, label, null));
        return flow;
    }

    /**
     * Registers the lambda stage under the given name so that dataflows can refer to it as a stage
     * type.
     */
    private static void register(String name, Stage stage) throws Exception {
        StageMetadata metadata = new StageMetadata();
        metadata.setName(name);
        ctx.getBean(StageRuntimeManager.class).register(new StageRegistration(metadata,
                new AnnotatedStageRegistrationConfiguration(stage, null)), false);
    }
}
