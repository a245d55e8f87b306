/*
 * Starts one runtime server for the whole class and drives its product-data import directory
 * registry over JMX, checking what becomes of .spd archives dropped into registered folders.
 * Before the start it writes a properties file naming one folder, so the server registers that
 * folder itself, and deletes the file once start returns or fails. Each test registers folders
 * through the "register" operation and builds archives with drop. It then polls with await until
 * the scanner archives, deletes or rejects the file, and checks the unpacked data and the data
 * manager's registered product data. The static ctx, registry and dataManager are shared by all
 * tests.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.productdata;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class ProductDataImportTest {

    /**
     * There is no fallback value, so g1.server.dir must be set before this class loads.
     */
    private static final Path SERVER = Paths.get(System.getProperty("g1.server.dir"));
    /**
     * Holds every folder and temporary file the tests create, so one delete at start clears them
     * all.
     */
    private static final Path ROOT = SERVER.resolve("ProductDataImportTest");
    private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();

    private static ConfigurableApplicationContext ctx;
    private static ObjectName registry;
    private static DataManagerImpl dataManager;

    @BeforeAll
    static void start() throws Exception {
        // Clears an earlier run, so a stale archive/streets.spd or error file cannot satisfy an
        // await before the scanner has done anything.
        FileUtils.deleteDirectory(ROOT.toFile());
        Files.createDirectories(ROOT);
        Path properties = SERVER.resolve("app/conf/dataimportdirectories.properties");
        Files.createDirectories(properties.getParent());
        // The key is the module name and the value the folder's absolute path, with backslashes
        // turned to forward slashes because a backslash is an escape character in properties
        // syntax.
        Files.write(properties, ("ProductDataImportTest.fromFile=" + ROOT.resolve("fromFile").toAbsolutePath()
                .toString().replace("\\", "/")).getBytes(StandardCharsets.ISO_8859_1));
        // The finally deletes the file whether start succeeds or throws; the registration read at
        // start outlives it, as foldersOfThePropertiesFileAreRegisteredAtStart checks.
        try {
            ctx = RuntimeServer.start();
        } finally {
            Files.delete(properties);
        }
        registry = new ObjectName("com.pb.spectrum.platform.common:manager=Product Data Import Directories");
        dataManager = ctx.getBean(DataManagerImpl.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void droppedSpdIsUnpackedListedAndArchivedOrDeleted() throws Exception {
        File folder = register("ProductDataImportTest.import", "import");
        File spd = drop(folder, "streets.spd", "pdit-streets", "Streets");
        File archived = new File(folder, "archive/streets.spd");
        // The archive copy is the last visible step, so once it exists the .spd must be gone and
        // its contents unpacked under app/data/<id>/ and registered under the descriptor's name.
        await(archived::exists);
        assertFalse(spd.exists());
        assertEquals("north", Files.readString(SERVER.resolve("app/data/pdit-streets/roads/north.txt")));
        assertEquals("Streets", registered("pdit-streets").getName());

        ProductDataDeployer deployer = ctx.getBean(ProductDataDeployer.class);
        // With archiving off the dropped file is only removed, so the wait below is for its
        // disappearance rather than for an archive copy.
        deployer.setArchiveData(false);
        try {
            File other = drop(folder, "parcels.spd", "pdit-parcels", "Parcels");
            await(() -> !other.exists());
            assertNotNull(registered("pdit-parcels"));
            assertFalse(new File(folder, "archive/parcels.spd").exists());
        } finally {
            // The deployer bean is shared with the other tests, so archiving is switched back on
            // even when an assertion fails.
            deployer.setArchiveData(true);
        }
        invoke("unregister", "ProductDataImportTest.import");
    }

    @Test
    void corruptSpdLandsInErrorFolder() throws Exception {
        File folder = register("ProductDataImportTest.corrupt", "corrupt");
        // One file is not a zip at all and the other is a zip with no descriptor entry; both are
        // built in ROOT and moved in whole, and both must end up in error/.
        Path tmp = Files.writeString(ROOT.resolve("corrupt.tmp"), "not a zip");
        Files.move(tmp, folder.toPath().resolve("broken.spd"));
        File noDescriptor = new File(folder, "nodescriptor.spd");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(ROOT.toFile(), "nodescriptor.tmp")))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
        }
        Files.move(ROOT.resolve("nodescriptor.tmp"), noDescriptor.toPath());
        await(() -> new File(folder, "error/broken.spd").exists() && new File(folder, "error/nodescriptor.spd").exists());
        assertFalse(new File(folder, "broken.spd").exists());
        invoke("unregister", "ProductDataImportTest.corrupt");
    }

    @Test
    void firstRegistrationWinsAndUnregisterStopsTheScanner() throws Exception {
        File first = register("ProductDataImportTest.twice", "first");
        // A second registration under the same name is ignored: DeployedModules still maps the
        // name to the first folder's canonical path.
        register("ProductDataImportTest.twice", "second");
        assertEquals(first.getCanonicalPath(), deployedModules().get("ProductDataImportTest.twice"));

        invoke("unregister", "ProductDataImportTest.twice");
        assertFalse(deployedModules().containsKey("ProductDataImportTest.twice"));
        File spd = drop(first, "late.spd", "pdit-late", "Late");
        // When nothing should happen there is no event to await, so a fixed wait gives the scanner
        // time to act before the file is checked as untouched.
        Thread.sleep(2500);
        assertTrue(spd.exists());
        assertNull(registered("pdit-late"));
    }

    @Test
    void foldersOfThePropertiesFileAreRegisteredAtStart() throws Exception {
        // The folder written to the properties file in start is registered without any JMX call.
        assertEquals(ROOT.resolve("fromFile").toFile().getCanonicalPath(),
                deployedModules().get("ProductDataImportTest.fromFile"));
        File spd = drop(ROOT.resolve("fromFile").toFile(), "fromfile.spd", "pdit-fromfile", "From file");
        await(() -> registered("pdit-fromfile") != null);
        await(() -> !spd.exists());
    }

    private static File register(String name, String dir) throws Exception {
        File folder = ROOT.resolve(dir).toFile();
        folder.mkdirs();
        invoke("register", name, folder.getAbsolutePath());
        return folder;
    }

    /**
     * Every operation takes only String arguments, so the signature is one String class name per
     * argument; register(name, path) gives a two-entry signature.
     */
    private static void invoke(String operation, String... args) throws Exception {
        String[] signature = new String[args.length];
        Arrays.fill(signature, String.class.getName());
        JMX.invoke(registry, operation, args, signature);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> deployedModules() throws Exception {
        return (Map<String, String>) JMX.getAttribute(registry, "DeployedModules");
    }

    /** Writes the .spd beside the folder, then moves it in, so the scanner sees it whole. */
    private static File drop(File folder, String file, String id, String name) throws Exception {
        File tmp = new File(ROOT.toFile(), file + ".tmp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
            // The descriptor entry carries id and name in key=value lines; the id picks the folder
            // under app/data where roads/north.txt is unpacked.
            zip.putNextEntry(new ZipEntry(ProductDataZipHandler.DESCRIPTOR));
            zip.write(("id=" + id + "\nname=" + name + "\n").getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("roads/north.txt"));
            zip.write("north".getBytes(StandardCharsets.UTF_8));
        }
        File spd = new File(folder, file);
        // REPLACE_EXISTING lets a rerun drop over a file left behind with the same name.
        Files.move(tmp.toPath(), spd.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return spd;
    }

    /**
     * Returns null when no registered product data has the id, which the negative checks rely on.
     */
    private static DataDescription registered(String id) {
        return dataManager.getRegisterProductData().stream().filter(d -> d.getId().equals(id)).findFirst().orElse(null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times at 100 ms, about 15 seconds; the final assertTrue fails the test
        // if the condition never held.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
