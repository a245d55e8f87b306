/*
 * Integration tests that start one runtime server for the class and drive its stage manager
 * directly. One test registers a stage locally and on a remote server, updates it, unregisters it
 * per server, and checks which registered and unregistered events fire. Another checks the status
 * fields added to a service stage's output schema, and the third checks the messages from settings
 * validation. Stages are built from small JAXB-parsed interfaces and a local configuration holding
 * an empty stage. Each test uses its own stage names, because registrations made in one test stay
 * for the others.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRegisteredException;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class StageRuntimeManagerImplTest {

    private static ConfigurableApplicationContext ctx;
    /**
     * Shared by the tests; apart from the first test, the stages they register are not removed
     * afterwards.
     */
    private static StageRuntimeManagerImpl stages;

    /** Rejects settings that say "bad". */
    public static class CheckedSettings implements Settings {
        /**
         * Any settings text containing "bad", such as "<bad/>", gives the single error "bad
         * setting"; other text gives empty results.
         */
        @Override
        public ValidationResults initialize(String settings) {
            ValidationResults results = new ValidationResults();
            if (settings.contains("bad")) {
                results.addError("bad setting");
            }
            return results;
        }
    }

    @BeforeAll
    static void start() {
        ctx = RuntimeServer.start();
        stages = (StageRuntimeManagerImpl) ctx.getBean(StageRuntimeManager.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    private static StageInterface stageInterface(String... fields) {
        // Wraps the given names as fields of the output port's schema, in the order given; with no
        // names the schema is empty.
        StringBuilder xml = new StringBuilder("<stageInterface><outputPort><schema>");
        for (String field : fields) {
            xml.append("<field><name>").append(field).append("</name></field>");
        }
        return JAXB.unmarshal(new StringReader(xml.append("</schema></outputPort></stageInterface>").toString()), StageInterface.class);
    }

    private static StageRegistration registration(String name, StageInterface stageInterface, String settingsClass,
                                                  StageRegistrationConfiguration config) {
        // A null settings class name is used for stages without settings; sample.plain below
        // validates empty settings with no errors.
        StageMetadata metadata = new StageMetadata();
        metadata.setName(name);
        metadata.setStageInterface(stageInterface);
        metadata.setSettingsClassname(settingsClass);
        return new StageRegistration(metadata, config);
    }

    private static StageRegistrationConfiguration local() {
        // A configuration with a do-nothing stage and no server set, which the tests use for this
        // server's own registrations.
        return new AnnotatedStageRegistrationConfiguration(context -> { }, null);
    }

    @Test
    void registersUpdatesAndUnregistersAStagePerServer() throws Exception {
        List<Event> events = new ArrayList<>();
        EventListener<Event> listener = events::add;
        ProductEventRuntimePublisher dispatcher = ctx.getBean(ProductEventRuntimePublisher.class);
        dispatcher.registerListener(listener, StageRegisteredEvent.class);
        dispatcher.registerListener(listener, StageUnregisteredEvent.class);
        try {
            String name = "sample.stage";
            // The first registration fires event 0 and becomes the local registration.
            stages.register(registration(name, stageInterface("A"), null, local()), false);
            assertNotNull(stages.getRegisteredStage(name).getConfiguration());
            assertNotNull(stages.getLocalRegisteredStage(name).getConfiguration());
    
            ServerDefinition remote = new ServerDefinition("sample-remote", true);
            StageRegistrationConfiguration remoteConfig = local();
            remoteConfig.setServer(remote);
            // The same name on a remote server adds a second server for the stage, without a new
            // event.
            stages.register(registration(name, stageInterface("A"), null, remoteConfig), false);
            assertEquals(2, stages.getServersForStage(name).size());
            assertEquals(1, events.size(), "a further server fires no event");

            // Registering again locally without the update flag throws StageRegisteredException,
            // even with a different interface.
            assertThrows(StageRegisteredException.class,
                    () -> stages.register(registration(name, stageInterface("B"), null, local()), false));
            StageInterface updated = stageInterface("A", "B");
            // With the update flag the new interface replaces the old one, and a second registered
            // event, marked as an update, fires.
            stages.register(registration(name, updated, null, local()), true);
            assertTrue(((StageRegisteredEvent) events.get(1)).isUpdate());
            assertSame(updated, stages.getStage(name).getStageInterface());

            // Removing the local registration leaves the remote one, so the stage stays known, its
            // local configuration becomes null, and no unregistered event fires yet.
            stages.unregister(name);
            assertNotNull(stages.getRegisteredStage(name), "still on the remote server");
            assertNull(stages.getLocalRegisteredStage(name).getConfiguration());
            assertEquals(2, events.size());

            // Clearing the remote server removes the last owner: the stage disappears and the
            // third event is the unregistered one for its name.
            stages.unregisterAll(remote);
            assertNull(stages.getRegisteredStage(name));
            assertEquals(name, ((StageUnregisteredEvent) events.get(2)).getStageName());
        } finally {
            // Removing the listener in finally keeps it from collecting events of other tests.
            dispatcher.unregisterListener(listener, StageRegisteredEvent.class);
            dispatcher.unregisterListener(listener, StageUnregisteredEvent.class);
        }
    }

    @Test
    void serviceStagesGetTheStatusFields() throws Exception {
        // The service registry (another job) is taken off the stage events: only the stage registry is under test.
        ProductEventRuntimePublisher dispatcher = ctx.getBean(ProductEventRuntimePublisher.class);
        // The bean is looked up by name and detached only from registered events, then reattached
        // in finally so later tests see the usual wiring.
        EventListener<?> services = (EventListener<?>) ctx.getBean("serviceRuntimeManager");
        dispatcher.unregisterListener(services, StageRegisteredEvent.class);
        try {
            StageRegistration service = registration("sample.service", stageInterface("X", "Status"), null, local());
            service.getMetadata().setService(true);
            stages.register(service, false);
            // Status.Code and Status.Description are appended after the declared fields X and
            // Status, and the declared Status field is kept in its place.
            assertEquals(Arrays.asList("X", "Status", "Status.Code", "Status.Description"), new ArrayList<>(
                    stages.getStage("sample.service").getStageInterface().getOutputPorts().get(0).getSchema().getFieldNames()));
        } finally {
            dispatcher.registerListener(services, StageRegisteredEvent.class);
        }
    }

    @Test
    void validatesStageSettings() throws Exception {
        // sample.plain has no settings class; sample.checked uses CheckedSettings.
        stages.register(registration("sample.plain", stageInterface(), null, local()), false);
        stages.register(registration("sample.checked", stageInterface(), CheckedSettings.class.getName(), local()), false);

        // An unknown stage gives one error that names it by its stage name, not by the label "L".
        assertArrayEquals(new String[] {"Stage sample.none not found"}, stages.validateStageSettings(null, "sample.none", "L", "x").getErrors());
        // A stage without a settings class accepts empty settings with no errors.
        assertEquals(0, stages.validateStageSettings(null, "sample.plain", "Plain", "").getErrors().length);
        // Null settings for a stage that has a settings class give an error naming the label
        // passed in, here "Checked".
        assertArrayEquals(new String[] {"Stage Checked has not been configured."},
                stages.validateStageSettings(null, "sample.checked", "Checked", null).getErrors());
        // Other settings text goes to CheckedSettings, so "<bad/>" returns its one error and
        // "<good/>" returns none.
        assertArrayEquals(new String[] {"bad setting"}, stages.validateStageSettings(null, "sample.checked", "Checked", "<bad/>").getErrors());
        assertEquals(0, stages.validateStageSettings(null, "sample.checked", "Checked", "<good/>").getErrors().length);

        StageRegistrationConfiguration elsewhere = local();
        // This stage is registered only on a remote server.
        elsewhere.setServer(new ServerDefinition("other-remote", true));
        stages.register(registration("sample.elsewhere", stageInterface(), null, elsewhere), false);
        assertEquals(0, stages.validateStageSettings(null, "sample.elsewhere", "Elsewhere", "x").getErrors().length,
                "a stage only on another server is not validated here");
    }
}
