/*
 * Launches a second server in a child JVM for the remote tests. It empties target/<name>, creates
 * app/deploy, lets the caller fill the folder, picks a free port and starts RuntimeServer with
 * that folder and port as system properties, sending its output to target/<name>.log. The
 * constructor returns only once the peer's stage list, read over the remote service API, contains
 * the expected stage. car builds a stage archive from a JSON descriptor plus class files and
 * resources taken from the test classpath.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl;

import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.impl.RemoteServerEntryImpl;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A second instance of this server, the peer of the tests, in its own JVM on its own port and folder (target/<name>). */
public class PeerServer {

    /**
     * The port the peer listens on, also part of the server id host:port.
     */
    public final int port;
    private final Process process;

    /** The folder is emptied, set up by the caller, and the peer waited for until it lists the stage. */
    public PeerServer(String name, String stage, FolderSetup setup) throws Exception {
        // Deleting first keeps files from an earlier run out of the peer's folder.
        File dir = new File("target/" + name);
        FileUtils.deleteDirectory(dir);
        new File(dir, "app/deploy").mkdirs();
        setup.accept(dir);
        // Port 0 lets the operating system choose a free port; the socket is closed right away so
        // the peer can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The child runs with the same java binary and classpath as this JVM, so test classes such
        // as PeerStage are available to it.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dg1.server.dir=" + dir.getAbsolutePath(),
                "-Dg1.server.port=" + port, RuntimeServer.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/" + name + ".log")).start();
        // A client that logs in as admin with password admin and asks the peer for its stage
        // descriptors.
        StageDescriptorProvider stages = new RemoteServerEntryImpl(server("peer", "127.0.0.1", "admin"))
                .createService(StageDescriptorProvider.class);
        // Up to 120 tries at 500 ms, about 60 s, and the test fails at once if the peer process
        // has already exited.
        for (int i = 0; !lists(stages, stage); i++) {
            assertTrue(i < 120 && process.isAlive(), "peer not up within 60 s, see target/" + name + ".log");
            Thread.sleep(500);
        }
    }

    public RemoteServer server(String name, String host, String password) {
        return new RemoteServer(host + ":" + port, name, host, port, false, "admin", password, "6.0", 10);
    }

    public void stop() throws InterruptedException {
        // Waits after destroy so the peer has exited, and released its port and folder, before
        // this returns.
        process.destroy();
        process.waitFor();
    }

    /** A CAR of one stage: its class, its settings class and the other resources named (its interface XML...). */
    public static void car(File file, String module, String stage, Class<?> stageClass, Class<?> settingsClass,
            String... resources) throws Exception {
        // For module RemoteServerTestPeer the descriptor reads {"name": "RemoteServerTestPeer",
        // "stages": [{"classname": ..., "metadata": {"name": ..., "settingsClassname": ...}}]};
        // names are inserted without escaping.
        String descriptor = "{\"name\": \"" + module + "\", \"stages\": [{\"classname\": \"" + stageClass.getName()
                + "\", \"metadata\": {\"name\": \"" + stage + "\", \"settingsClassname\": \"" + settingsClass.getName() + "\"}}]}";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            // The descriptor is the first entry, stored under the name CARVerifier expects.
            out.putNextEntry(new ZipEntry(CARVerifier.DESCRIPTOR));
            out.write(descriptor.getBytes(UTF_8));
            // The stream's iterator is cast to Iterable so a for-each can run over the two class
            // files followed by the named resources.
            for (String resource : (Iterable<String>) Stream.concat(Stream.of(path(stageClass), path(settingsClass)), Stream.of(resources))::iterator) {
                // Each entry is read from the test classpath under the same path it gets in the
                // archive.
                try (InputStream in = PeerServer.class.getClassLoader().getResourceAsStream(resource)) {
                    out.putNextEntry(new ZipEntry(resource));
                    out.write(in.readAllBytes());
                }
            }
        }
    }

    private static String path(Class<?> type) {
        // For example PeerStage.Settings has the binary name ...PeerStage$Settings and maps to
        // .../PeerStage$Settings.class.
        return type.getName().replace('.', '/') + ".class";
    }

    /**
     * While the peer is still starting, the remote call fails; any RuntimeException counts as not
     * listed so the constructor keeps polling.
     */
    private static boolean lists(StageDescriptorProvider stages, String stage) {
        try {
            return stages.getStages().stream().anyMatch(m -> stage.equals(m.getName()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Like a Consumer of the folder, but allowed to throw checked exceptions from file writes.
     */
    public interface FolderSetup {
        void accept(File dir) throws Exception;
    }
}
