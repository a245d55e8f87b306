/*
 * Starts one runtime server and tests CAR archive deployment of the compiled CarTestStage.
 * Archives are assembled by jar from a JSON descriptor, an optional Spring beans file, optional
 * extra entries and the stage's class and XML resources read from the test class path. drop builds
 * an archive beside the deploy folder and moves it in atomically, and await polls until the
 * scanner has registered or removed the stage. Some tests instead call CARVerifier or the deployer
 * directly on archives under "target", outside the scanned folder. jar and await are
 * package-visible and reused by CarResourceTest.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.deploy.car.impl.CarDeployerImpl;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class CarDeploymentTest {

    /**
     * STAGE is the registered name the tests look up. It differs from the "TestStage" metadata
     * name in the descriptor.
     */
    private static final String STAGE = "CarDeploymentTest.Stage";
    /**
     * Class-path folder of this package, with the trailing slash that the resource names below
     * rely on.
     */
    private static final String PACKAGE = "com/pb/spectrum/platform/server/runtime/core/deploy/car/";
    /**
     * Every archive built by jar carries these five resources.
     */
    private static final String[] STAGE_FILES = {PACKAGE + "CarTestStage.class", PACKAGE + "CarTestStage$Settings.class",
            PACKAGE + "CarTestStage$BadInterface.class", PACKAGE + "CarTestStage.xml", PACKAGE + "bad-interface.xml"};

    private static ConfigurableApplicationContext ctx;
    private static StageRuntimeManager stages;

    @BeforeAll
    static void start() {
        ctx = RuntimeServer.start();
        stages = ctx.getBean(StageRuntimeManager.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void droppedArchiveRegistersItsStageAndItsRemovalUnregistersIt() throws Exception {
        // The descriptor lists one stage with its class, metadata and a dependency that maps the
        // "dataMapFactory" property to the bean Platform.DataMapFactory. The assertSame below
        // checks that wiring.
        String descriptor = "{\"productGroup\": \"CarDeploymentTest Group\", \"stages\": [{\"classname\": \""
                + CarTestStage.class.getName() + "\", \"metadata\": {\"name\": \"TestStage\", \"settingsClassname\": \""
                + CarTestStage.Settings.class.getName() + "\"}, \"dependencies\": {\"dataMapFactory\": \"Platform.DataMapFactory\"}}]}";
        File car = drop("carDeploymentTest.car", descriptor, null);
        // Deployment runs on the scanner, so the test polls for the registration.
        await(() -> stages.getRegisteredStage(STAGE) != null);

        StageRegistration registration = stages.getRegisteredStage(STAGE);
        StageMetadata metadata = registration.getMetadata();
        // The port counts, one input and two outputs, come from the stage's interface XML packed
        // in the archive.
        assertEquals(1, metadata.getStageInterface().getInputPorts().size());
        assertEquals(2, metadata.getStageInterface().getOutputPorts().size());
        assertEquals(CarTestStage.Settings.class.getName(), metadata.getSettingsClassname());
        assertEquals("CarDeploymentTest Group", metadata.getProductGroup());
        // The registration's configuration is a StageProvider that hands out the stage instance.
        CarTestStage stage = (CarTestStage) ((StageProvider) registration.getConfiguration()).getStage();
        assertSame(ctx.getBean("dataMapFactory"), stage.dataMapFactory);
        // The same registrations must be visible through the JMX attribute RegisteredStages.
        Collection<?> overJmx = (Collection<?>) ManagementFactory.getPlatformMBeanServer().getAttribute(
                new ObjectName("com.pb.spectrum.platform.runtime:manager=StageRuntimeManager"), "RegisteredStages");
        assertTrue(overJmx.stream().anyMatch(r -> STAGE.equals(((StageRegistration) r).getMetadata().getName())));

        // A non-archive file is dropped next to the deployed one. After 2.5 s the registration
        // must still be the same object, so a refused file leaves the earlier deployment
        // untouched.
        File refused = new File(RuntimeSystemUtils.DEPLOY_DIR, "carDeploymentTest-refused.car");
        Files.write(refused.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(2500);
        assertSame(registration.getConfiguration(), stages.getRegisteredStage(STAGE).getConfiguration());

        // Deleting the archive undeploys it. The refused file is deleted too, so later runs do not
        // meet it.
        Files.delete(car.toPath());
        Files.delete(refused.toPath());
        await(() -> stages.getRegisteredStage(STAGE) == null);
    }

    @Test
    void verifierRefusesWhatIsNotAnArchiveWithADescriptor() throws Exception {
        // The paths are relative to the working directory and lie outside the deploy folder, so no
        // scanner reacts.
        File text = new File("target/carDeploymentTest-text.car");
        Files.write(text.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        // Plain text is not a zip and must be refused. A zip without a descriptor is refused as
        // well, while "{}" as descriptor passes.
        assertThrows(DeploymentException.class, () -> CARVerifier.verify(url(text)));
        File noDescriptor = jar(new File("target/carDeploymentTest-plain.car"), null, null);
        assertThrows(DeploymentException.class, () -> CARVerifier.verify(url(noDescriptor)));
        CARVerifier.verify(url(jar(new File("target/carDeploymentTest-ok.car"), "{}", null)));
    }

    /** A stage declared in the archive's Spring XML, with an interface that breaks the schema. */
    @Test
    void stageWithAnInvalidInterfaceFailsTheWholeDeployment() throws Exception {
        // Declares the BadInterface stage as a bean, whose interface XML breaks the schema.
        String beans = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
                + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
                + "<bean class=\""
                + CarTestStage.BadInterface.class.getName() + "\"/></beans>";
        File car = jar(new File("target/carDeploymentTest-bad.car"), "{\"name\": \"CarDeploymentTestBad\"}", beans);
        CarDeployerImpl deployer = ctx.getBean(CarDeployerImpl.class);
        // deploy is called directly, so the failure surfaces here as a DeploymentException rather
        // than on the scanner.
        DeploymentException e = assertThrows(DeploymentException.class, () -> deployer.deploy(url(car)));
        // The cause's message comes from XML schema validation of the stage interface.
        assertTrue(e.getCause().getMessage().contains("Invalid content was found starting with element 'port'"), e.getCause().getMessage());
        assertNull(stages.getRegisteredStage("CarDeploymentTest.BadStage"));
        // nothing of the failed attempt is left behind: a second attempt fails the same way
        assertThrows(DeploymentException.class, () -> deployer.deploy(url(car)));
    }

    /** Writes the archive beside the deploy folder, then moves it in whole. */
    private static File drop(String name, String descriptor, String beans) throws Exception {
        // Built in the deploy folder's parent so the atomic move stays on one file system. The
        // scanner only ever sees the finished archive.
        File built = jar(new File(RuntimeSystemUtils.DEPLOY_DIR, "../" + name), descriptor, beans);
        File target = new File(RuntimeSystemUtils.DEPLOY_DIR, name);
        Files.move(built.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    /** Also holds the given entries: name, content, name, content, … */
    static File jar(File file, String descriptor, String beans, String... entries) throws Exception {
        // Entries are written as descriptor, beans file, extra pairs and then STAGE_FILES. A
        // duplicate name, such as an extra entry repeating a stage file, makes the ZipOutputStream
        // throw a ZipException.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            if (descriptor != null) {
                put(out, CARVerifier.DESCRIPTOR, descriptor.getBytes(StandardCharsets.UTF_8));
            }
            if (beans != null) {
                put(out, "META-INF/spring/beans.xml", beans.getBytes(StandardCharsets.UTF_8));
            }
            // Entries come in name and content pairs. With an odd count, entries[i + 1] runs past
            // the end of the array.
            for (int i = 0; i < entries.length; i += 2) {
                put(out, entries[i], entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            for (String resource : STAGE_FILES) {
                // A resource missing from the class path yields null here, and readAllBytes then
                // throws a NullPointerException.
                try (InputStream in = CarDeploymentTest.class.getClassLoader().getResourceAsStream(resource)) {
                    put(out, resource, in.readAllBytes());
                }
            }
        }
        return file;
    }

    private static void put(JarOutputStream out, String name, byte[] content) throws Exception {
        // Each entry is opened, written and closed before the next one starts.
        out.putNextEntry(new ZipEntry(name));
        out.write(content);
        out.closeEntry();
    }

    private static URL url(File file) throws Exception {
        // A file URL with no host, made from the absolute path.
        return new URL("file", null, file.getAbsolutePath());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 150 checks 100 ms apart, about 15 s in all, followed by one final check in the
        // assert.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within 15 s");
    }
}
