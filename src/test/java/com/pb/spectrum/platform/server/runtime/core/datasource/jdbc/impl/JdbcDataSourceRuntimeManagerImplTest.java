/*
 * Writes a Derby driver descriptor and a data-source descriptor into the configuration folder,
 * starts one runtime server for all tests, and exercises the JDBC data-source runtime manager
 * against in-memory Derby databases. Every test shares the static context, manager and driver
 * manager set up in start. Some tests work on the configured "jdbcTest" data source. Others deploy
 * a driver folder into the deploy directory and poll with await, because the scanner picks files
 * up asynchronously. Others call the deployer directly with a jar that declares no driver. Tables
 * and connections made in one test stay in the shared JVM, so names are kept distinct per test.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.connection.impl.ResourceConnectionFactoryProviderImpl;
import com.pb.spectrum.platform.server.runtime.core.connection.impl.ResourceConnectionRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.jdbcdriver.JdbcDriverDeployer;
import com.pb.spectrum.platform.server.runtime.core.deploy.jdbcdriver.JdbcJarHandler;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import javax.management.ObjectName;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class JdbcDataSourceRuntimeManagerImplTest {

    /**
     * DRIVER is the driver name in the descriptor, the driver key in the data-source and
     * resource-connection files, and the key tests use to look the driver up.
     */
    private static final String DRIVER = "JdbcTestDerby";
    /**
     * FACTORY is the resource-connection factory name. Paired with a driver name it forms the
     * ResourceConnectionType that deployment registers.
     */
    private static final String FACTORY = "Platform.JdbcDataSourceResourceConnectionFactory";
    /**
     * Set once in start and read by every test. The context is closed in stop.
     */
    private static ConfigurableApplicationContext ctx;
    private static JdbcDataSourceRuntimeManagerImpl manager;
    private static JdbcDriverRuntimeManager drivers;
    private static File derbyJar;

    @BeforeAll
    static void start() throws Exception {
        // Location of the jar or folder on the test class path that holds EmbeddedDriver. It
        // serves as the driverUrl in the descriptor and as the jar copied into the deploy folder.
        derbyJar = new File(EmbeddedDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The connection-string template takes the data source's "database" option. The failure
        // test's message "Database 'memory:jdbcmissing' not found" shows the value reaching Derby.
        write(new File(CommonSystemUtils.CONF_DIR, "jdbcdrivers/jdbc-test-derby.xml"), "<jdbcDriver><name>" + DRIVER
                + "</name><jdbcDriverClassName>org.apache.derby.jdbc.EmbeddedDriver</jdbcDriverClassName>"
                + "<connectionStringTemplate>jdbc:derby:${database}</connectionStringTemplate>"
                + "<parameter><name>username</name><propertyName>user</propertyName></parameter>"
                + "<driverUrl>" + derbyJar.toURI() + "</driverUrl></jdbcDriver>");
        // "create=true" makes Derby create the in-memory database on first connection.
        // getConnection("jdbcTest") later resolves this file by its name.
        write(new File(CommonSystemUtils.CONF_DIR, "datasources/jdbc-test.xml"), "<dataSourceConnection><name>jdbcTest</name>"
                + "<driver>" + DRIVER + "</driver><options><entry><key>database</key><value>memory:jdbctest;create=true</value>"
                + "</entry><entry><key>username</key><value>app</value></entry></options></dataSourceConnection>");
        // The server starts only after both descriptors exist, so they are on disk when it starts.
        ctx = RuntimeServer.start();
        manager = ctx.getBean(JdbcDataSourceRuntimeManagerImpl.class);
        drivers = ctx.getBean(JdbcDriverRuntimeManager.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void driverFolderIsDeployedUnderItsVersionedNameAndUndeployed() throws Exception {
        // built beside the deploy folder, then moved in whole for its scanner (every second) to find
        File built = new File(RuntimeSystemUtils.DEPLOY_DIR, "../jdbcTestDerby.jdbc");
        // The parent of the deploy folder sits on the same file system, which the atomic move
        // below needs.
        built.mkdirs();
        Files.copy(derbyJar.toPath(), new File(built, "derby.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File folder = new File(RuntimeSystemUtils.DEPLOY_DIR, built.getName());
        org.apache.commons.io.FileUtils.deleteDirectory(folder); // left by an interrupted run
        // ATOMIC_MOVE makes the folder appear whole, so the scanner never sees it without its jar.
        // It throws AtomicMoveNotSupportedException if the move cannot be done atomically.
        Files.move(built.toPath(), folder.toPath(), StandardCopyOption.ATOMIC_MOVE);
        // derby.jar lists its AutoloadedDriver in META-INF/services/java.sql.Driver
        EmbeddedDriver derby = new EmbeddedDriver();
        // The expected registration name joins the driver class and Derby's version. For major 10
        // and minor 15 it ends in ".10.15".
        String name = "org.apache.derby.jdbc.AutoloadedDriver." + derby.getMajorVersion() + "." + derby.getMinorVersion();
        await(() -> drivers.getDriverRegistration(name) != null);
        // The "url" option passes a full JDBC URL rather than the template's "database" option.
        assertTrue(manager.testConnection(new JdbcDataSourceConnection(name, Map.of("url", "jdbc:derby:memory:deployed;create=true"))));
        // Deploying the driver also registers a resource-connection type under FACTORY and the
        // driver's name.
        assertNotNull(ctx.getBean(ResourceConnectionRuntimeManager.class)
                .getResourceConnectionRegistration(new ResourceConnectionType(FACTORY, name)));

        // The jar goes first because Files.delete refuses a non-empty folder with
        // DirectoryNotEmptyException.
        Files.delete(new File(folder, "derby.jar").toPath());
        Files.delete(folder.toPath());
        // Undeployment must remove the driver registration, the resource-connection type and the
        // driver from the configuration provider's list.
        await(() -> drivers.getDriverRegistration(name) == null);
        assertNull(ctx.getBean(ResourceConnectionRuntimeManager.class)
                .getResourceConnectionRegistration(new ResourceConnectionType(FACTORY, name)));
        assertFalse(ctx.getBean("jdbcDataSourceConfigurationProvider", com.pb.spectrum.platform.server.config.api.datasource.jdbc
                .JdbcDataSourceConfigurationProvider.class).listDataSourceDrivers().stream().anyMatch(d -> d.getName().equals(name)));
    }

    @Test
    void configuredConnectionTestsReadsQuoteAndBrowsesTables() throws Exception {
        JdbcDataSourceConnection connection = manager.getConnection("jdbcTest");
        assertTrue(manager.testConnection(connection));
        // Tables are made through a separate pooled connection that try-with-resources closes. The
        // in-memory database keeps them for the manager's later queries.
        try (Connection c = ctx.getBean(JdbcDataSourceFactory.class).create(connection).getConnection()) {
            c.createStatement().execute("CREATE TABLE APP.JDBC_TEST_ITEMS (ID INT, LABEL VARCHAR(20))");
            c.createStatement().execute("CREATE VIEW APP.JDBC_TEST_VIEW AS SELECT ID FROM APP.JDBC_TEST_ITEMS");
        }
        // Derby quotes identifiers with a double quote.
        assertEquals("\"", manager.getQuoteIdentifier(connection));

        // An empty path with a null pattern lists schemas, which include APP.
        assertTrue(names(manager.findDataSourceItems(connection, "", null, 0)).contains("APP"));
        // "%" is a SQL LIKE wildcard. With 0 as the last argument both the table and the view
        // match; with 1 only the table does, so that argument narrows the item kinds.
        assertEquals(List.of("JDBC_TEST_ITEMS", "JDBC_TEST_VIEW"), names(manager.findDataSourceItems(connection, "APP", "JDBC_TEST%", 0)));
        assertEquals(List.of("JDBC_TEST_ITEMS"), names(manager.findDataSourceItems(connection, "APP", "JDBC_TEST%", 1)));

        // The same method is called over JMX with explicit parameter-type names. Its path has the
        // form "schema/table".
        DataSourceEntity entity = (DataSourceEntity) ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.pb.spectrum.platform.runtime:manager=JdbcDataSourceRuntimeManager"), "getEntityMetadata",
                new Object[] {connection, "APP/JDBC_TEST_ITEMS"},
                new String[] {JdbcDataSourceConnection.class.getName(), String.class.getName()});
        // Column types come back as type names without their length, so VARCHAR(20) reads as
        // VARCHAR.
        assertEquals(Map.of("ID", "INTEGER", "LABEL", "VARCHAR"), entity.getColumns());
        assertThrows(DataSourceRuntimeException.class, () -> manager.getEntityMetadata(connection, "APP/NO_SUCH_TABLE"));
    }

    @Test
    void resourceConnectionOfTheDriverTestsAndReadsTheSchema() throws Exception {
        // The connection file names the factory and DRIVER, and its "database" option creates the
        // database on first use.
        write(new File(CommonSystemUtils.CONF_DIR, "resourceconnections/jdbc-schema.xml"), "<resourceConnection name=\"jdbcSchema\">"
                + "<type factory=\"" + FACTORY + "\" name=\"" + DRIVER + "\"/>"
                + "<option name=\"database\" value=\"memory:jdbcschema;create=true\"/></resourceConnection>");
        ResourceConnectionFactoryProviderImpl provider = ctx.getBean(ResourceConnectionFactoryProviderImpl.class);
        // testConnection runs first and creates "memory:jdbcschema". The connection below omits
        // create=true and would fail if this order were reversed.
        assertTrue(ctx.getBean(ResourceConnectionRuntimeManagerImpl.class).testConnection(new ResourceConnectionType(FACTORY, DRIVER), "jdbcSchema"));
        try (Connection c = ctx.getBean(JdbcDataSourceFactory.class).create(
                new JdbcDataSourceConnection(DRIVER, Map.of("database", "memory:jdbcschema"))).getConnection()) {
            c.createStatement().execute("CREATE TABLE APP.SCHEMA_ITEMS (CODE CHAR(3))");
        }
        EntityInfo table = new EntityInfo("APP", "SCHEMA_ITEMS");
        // A null third argument is accepted, and the listing holds the table as schema plus name.
        assertTrue(provider.getSchemaEntity(DRIVER, "jdbcSchema", null).contains(table));
        assertEquals(Map.of("CODE", "CHAR"), ((DataSourceEntity) provider.getSchemaEntityMetadata(DRIVER, "jdbcSchema", null, table)).getColumns());
    }

    @Test
    void aDriverRegisteredAgainIsCreatedFromItsNewRegistration() throws Exception {
        // Registering the same registration again must replace the driver instance rather than
        // return the cached one.
        java.sql.Driver first = drivers.getDriver(DRIVER);
        drivers.registerDriver(drivers.getDriverRegistration(DRIVER));
        assertNotSame(first, drivers.getDriver(DRIVER));
    }

    @Test
    void failuresNameTheirCause() throws Exception {
        // The database was never created and create=true is absent, so Derby refuses the
        // connection. The exception message carries Derby's own text.
        DataSourceRuntimeException wrongUrl = assertThrows(DataSourceRuntimeException.class, () -> manager.testConnection(
                new JdbcDataSourceConnection(DRIVER, Map.of("database", "memory:jdbcmissing"))));
        assertTrue(wrongUrl.getMessage().contains("Database 'memory:jdbcmissing' not found"), wrongUrl.getMessage());
        assertThrows(DataSourceRuntimeException.class, () -> manager.testConnection(
                new JdbcDataSourceConnection("NoSuchDriver", Map.of())));
        assertThrows(DataSourceRuntimeException.class, () -> manager.getConnection("noSuchConnection"));
    }

    @Test
    void jarWithoutServicesFileYieldsNoDriver() throws Exception {
        // The folder lives under the temporary directory, so the scanner never sees it; it is
        // deployed only by the direct call below.
        File folder = new File(CommonSystemUtils.TMP_DIR, "jdbc-test-empty/empty.jdbc");
        folder.mkdirs();
        File jar = new File(folder, "plain.jar");
        // A jar with no entries, so it has no META-INF/services/java.sql.Driver file.
        new JarOutputStream(new FileOutputStream(jar)).close();
        assertTrue(JdbcJarHandler.getJdbcDrivers(jar.toURI().toURL()).isEmpty());
        // Compares the number of registrations before and after, so drivers left by other tests do
        // not matter.
        int before = drivers.listDriverRegistrations().size();
        ctx.getBean(JdbcDriverDeployer.class).deploy(new URL("file", null, folder.getAbsolutePath()));
        assertEquals(before, drivers.listDriverRegistrations().size());
    }

    /**
     * Sorted so the comparison with a List does not depend on the Set's iteration order.
     */
    private static List<String> names(java.util.Set<DataSourceItem> items) {
        return items.stream().map(DataSourceItem::getName).sorted().collect(Collectors.toList());
    }

    /**
     * Polls up to 150 times, 100 ms apart, which is about 15 s. The final assert checks the
     * condition once more, so a condition met on the last sleep still passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within 15 s");
    }

    /**
     * Parent folders are created first. Files.writeString writes UTF-8 and replaces any existing
     * file from an earlier run.
     */
    private static void write(File file, String xml) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(Path.of(file.getPath()), xml);
    }
}
