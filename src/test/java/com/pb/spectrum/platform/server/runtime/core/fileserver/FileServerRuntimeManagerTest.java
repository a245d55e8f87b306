/*
 * Starts a runtime server, takes its FileServerRuntimeManagerImpl, and builds a fixture folder in
 * the temporary directory holding a.txt, b.csv and an empty sub folder. The tests read and write
 * through esfile URLs, list folders with and without mounts, resolve named connections, and test
 * connections directly and over JMX. Configuration is written as files under CONF_DIR while the
 * server runs, and the tests expect the manager to pick it up without a restart. The mounts file
 * is deleted in a finally, so the other tests list real paths without a mount map.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerAccessViolationException;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.impl.FileServerRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.ESFileLocalServer;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.access.AccessDeniedException;

import javax.management.MBeanException;
import javax.management.ObjectName;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileServerRuntimeManagerTest {

    private static ConfigurableApplicationContext ctx;
    private static FileServerRuntimeManagerImpl manager;
    private static File dir;

    @BeforeAll
    static void start() throws IOException {
        ctx = RuntimeServer.start();
        manager = ctx.getBean(FileServerRuntimeManagerImpl.class);
        // The canonical form resolves links, so the path matches the one written as the mount root
        // and the one the listings compare.
        dir = new File(CommonSystemUtils.TMP_DIR, "fileserver-test").getCanonicalFile();
        // Removing the leftovers of an earlier run keeps the full listing to exactly a.txt, b.csv
        // and sub.
        FileUtils.deleteDirectory(dir);
        new File(dir, "sub").mkdirs();
        Files.writeString(new File(dir, "a.txt").toPath(), "a");
        Files.writeString(new File(dir, "b.csv").toPath(), "b");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void writesReadsAndAppendsThroughEsfileUrls() throws IOException {
        String file = "esfile://localhost" + dir.toURI().getPath() + "sub/written.txt";
        write(new URL(file), "one");
        // A plain write replaces the content, so only "two" is read back.
        write(new URL(file), "two");
        assertEquals("two", read(new URL(file)));
        // The append=true query makes this write add to the file instead, giving "twothree".
        write(new URL(file + "?append=true"), "three");
        assertEquals("twothree", read(new URL(file)));
    }

    @Test
    void connectionNamesResolveAndUnknownOrUnacceptedUrlsFail() throws Exception {
        File conf = new File(CommonSystemUtils.CONF_DIR, "fileservers");
        conf.mkdirs();
        // Defines named connections: fsLocal points at the local esfile server, fsNowhere at an
        // http URL.
        Files.writeString(new File(conf, "fs-local.xml").toPath(),
                "<fileServerConnection><name>fsLocal</name><url>esfile://localhost/</url></fileServerConnection>");
        Files.writeString(new File(conf, "fs-nowhere.xml").toPath(),
                "<fileServerConnection><name>fsNowhere</name><url>http://nowhere.invalid/</url></fileServerConnection>");
        ESFileLocalServer local = ctx.getBean(ESFileLocalServer.class);
        // The URL host is taken as a connection name and resolved to fsLocal's URL, which the
        // local server handles.
        assertSame(local, manager.getFileServer(new URL("esfile://fsLocal/data/x.txt")));
        assertSame(local, manager.getFileServer(new URL(manager.getDefaultConnection().getUrl())));

        FileServerRuntimeException unknown = assertThrows(FileServerRuntimeException.class,
                () -> manager.getFileServer(new URL("esfile://fsUnknown/")));
        assertEquals("File server with name fsUnknown is not defined", unknown.getMessage());
        assertThrows(FileServerRuntimeException.class, () -> manager.findDirectoryItems("esfile://fsUnknown/", dir.getPath(), null));
        // fsNowhere resolves, but no registered server takes its http URL, so the failure is
        // IllegalArgumentException rather than the unknown-name exception.
        assertThrows(IllegalArgumentException.class, () -> manager.getFileServer(new URL("esfile://fsNowhere/x")));
        assertThrows(IllegalArgumentException.class, () -> manager.findDirectoryItems("http://nowhere.invalid/", "/", null));
    }

    @Test
    void listsFoldersWithoutMounts() throws IOException {
        // The pattern "*.txt" keeps only a.txt; with a null pattern every entry is listed,
        // including the sub folder.
        assertEquals(List.of("a.txt"), names(manager.findDirectoryItems("esfile://localhost/", dir.getPath(), "*.txt")));
        assertEquals(List.of("a.txt", "b.csv", "sub"), names(manager.findDirectoryItems("esfile://localhost/", dir.getPath(), null)));
        // An empty folder name still gives a listing with at least one entry.
        assertTrue(names(manager.findDirectoryItems("esfile://localhost/", "", null)).size() >= 1);
        // A missing folder and a path naming a file both fail as FileServerRuntimeException.
        assertThrows(FileServerRuntimeException.class,
                () -> manager.findDirectoryItems("esfile://localhost/", dir.getPath() + "/missing", null));
        assertThrows(FileServerRuntimeException.class,
                () -> manager.findDirectoryItems("esfile://localhost/", dir.getPath() + "/a.txt", null));
    }

    @Test
    void mountsMapPathsOntoRootNamesAndRefuseOthers() throws Exception {
        File conf = new File(CommonSystemUtils.CONF_DIR, "localsystem/localsystem.xml");
        conf.getParentFile().mkdirs();
        // Enables mounts with one root named fsdata mapped onto the fixture folder.
        Files.writeString(conf.toPath(), "<localSystem><mountsEnabled>true</mountsEnabled><rootDirectory><name>fsdata</name><path>"
                + dir.getPath() + "</path></rootDirectory></localSystem>");
        try {
            // With mounts on, "/" lists only the root names.
            assertEquals(List.of("fsdata"), names(manager.findDirectoryItems("esfile://localhost/", "/", null)));
            assertEquals(List.of("a.txt"), names(manager.findDirectoryItems("esfile://localhost/", "/fsdata", "*.txt")));
            // A real path inside a root is still accepted and lists the same files as /fsdata.
            assertEquals(List.of("a.txt"), names(manager.findDirectoryItems("esfile://localhost/", dir.getPath(), "*.txt")));
            // The folder above the root is outside every mount, and so is /fsdata/../.., which
            // climbs out of it.
            assertThrows(FileServerAccessViolationException.class,
                    () -> manager.findDirectoryItems("esfile://localhost/", dir.getParent(), null));
            assertThrows(FileServerAccessViolationException.class,
                    () -> manager.findDirectoryItems("esfile://localhost/", "/fsdata/../..", null));

            URL real = new URL("esfile://localhost" + dir.toURI().getPath() + "a.txt?append=true");
            // preprocessUrl rewrites a real path into its root-name form and keeps the query
            // string.
            assertEquals(new URL("esfile://localhost/fsdata/a.txt?append=true"), manager.preprocessUrl(real));
            assertEquals("a", read(new URL("esfile://localhost/fsdata/a.txt")));
            assertEquals("a", read(real));
            // A file outside the mount is refused when its stream is opened.
            assertThrows(IOException.class, () -> read(new URL("esfile://localhost" + dir.getParent() + "/other.txt")));

            // administrative listing ignores the mounts, for users who may create or write server directories
            assertEquals(List.of("a.txt"), names(manager.administrativeFindDirectoryItems("esfile://localhost/", dir.getPath(), "*.txt")));
            // Registering the ACL type makes the permission check apply; run as fsuser, the
            // administrative listing is then refused.
            ctx.getBean(AclConfigurationProvider.class).registerType("Platform.Server Directory", 6, true);
            SecurityHelper.getInstance().setLoggedInUser("fsuser");
            try {
                assertThrows(AccessDeniedException.class,
                        () -> manager.administrativeFindDirectoryItems("esfile://localhost/", dir.getPath(), null));
            } finally {
                // Restores the system user even on failure, so later calls are not made as fsuser.
                SecurityHelper.getInstance().setLoggedInUser(SecurityHelper.SYSTEM_USER);
            }
        } finally {
            conf.delete();
        }
        // The mounts file is gone by now, so preprocessUrl returns the URL unchanged.
        assertEquals(new URL("esfile://localhost" + dir.getPath()), manager.preprocessUrl(new URL("esfile://localhost" + dir.getPath())));
    }

    @Test
    void listsOnlyPublicServersAndTestsConnectionsOverJmx() throws Exception {
        // The built-in local server is not counted, so the list starts empty.
        assertTrue(manager.listFileServers().isEmpty());
        assertNotNull(ctx.getBean(ResourceConnectionRuntimeManager.class).getResourceConnectionRegistration(
                new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(), "pb.fileservers.file.name")));

        ObjectName name = new ObjectName("com.pb.spectrum.platform.runtime:manager=FileServerRuntimeManager");
        // The JMX operation returns Boolean.TRUE for a reachable server.
        Object ok = ManagementFactory.getPlatformMBeanServer().invoke(name, "testConnection",
                new Object[] {"esfile://localhost/"}, new String[] {String.class.getName()});
        assertEquals(Boolean.TRUE, ok);
        assertTrue(manager.testConnection("esfile%3A%2F%2Flocalhost%2F"), "a URL-encoded argument is tested decoded");

        UnreachableServer unreachable = new UnreachableServer();
        // Declared with isInternal false, this server shows up in listFileServers until it is
        // unregistered.
        manager.registerFileServer(unreachable);
        try {
            assertEquals(1, manager.listFileServers().size());
            assertFalse(manager.listFileServers().get(0).isInternal());
            // The server accepts the fs.invalid host, so its testConnection runs; its IOException
            // reaches the JMX caller wrapped in MBeanException with the original message.
            MBeanException failed = assertThrows(MBeanException.class, () -> ManagementFactory.getPlatformMBeanServer().invoke(
                    name, "testConnection", new Object[] {"http://fs.invalid/"}, new String[] {String.class.getName()}));
            assertEquals("fs unreachable", failed.getCause().getMessage());
        } finally {
            // Unregistered in a finally, so the list is empty again afterwards, as the next
            // assertion checks.
            manager.unregisterFileServer(unreachable);
        }
        assertTrue(manager.listFileServers().isEmpty());
    }

    private static List<String> names(List<DirectoryItem> items) {
        // Sorting makes the comparisons independent of the order the server lists items in.
        return items.stream().map(DirectoryItem::getName).sorted().collect(Collectors.toList());
    }

    private static void write(URL url, String text) throws IOException {
        // The stream is closed before returning, so a read that follows sees the written text.
        try (OutputStream out = url.openConnection().getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @StreamServer(name = "fs", label = "fs label", isInternal = false)
    static class UnreachableServer implements FileServer {
        @Override
        public boolean accepts(URL url) {
            return "fs.invalid".equals(url.getHost());
        }

        @Override
        public void testConnection(URL url) throws IOException {
            throw new IOException("fs unreachable");
        }

        @Override
        public List<DirectoryItem> findDirectoryItems(URL url, String dirName, String filenamePattern) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<DirectoryItem> administrativeFindDirectoryItems(URL url, String dirName, String filenamePattern) {
            throw new UnsupportedOperationException();
        }

        @Override
        public StreamConnection getStreamConnection(URL url) {
            throw new UnsupportedOperationException();
        }

        @Override
        public URL preprocessUrl(URL url) {
            return url;
        }
    }
}
