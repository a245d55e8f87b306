/*
 * Starts the runtime server's Spring context and checks its managers as JMX MBeans. The first test
 * only looks at the platform MBean server, and checks that closing the context makes it inactive.
 * The second writes driver, data source and dataflow configuration under CONF_DIR and a CAR under
 * DEPLOY_DIR before the start, so the server picks them up. It then exposes the platform MBean
 * server through an RMI connector, reads attributes and invokes operations remotely, and compares
 * the answers with the beans in the context.
 */
package com.pb.spectrum.platform.server.runtime.core;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.JdbcDataSourceRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.PeerServer;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.PeerStage;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.impl.TypeRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RuntimeServerTest {

    /**
     * An object name is this prefix plus the manager name, for example
     * com.pb.spectrum.platform.runtime:manager=StageRuntimeManager.
     */
    private static final String DOMAIN = "com.pb.spectrum.platform.runtime:manager=";

    @Test
    void startsEveryManagerAndExportsThemOverJmx() throws Exception {
        ConfigurableApplicationContext context = RuntimeServer.start();
        try {
            // The cast requires the TypeRuntimeManager bean to be a SmartLifecycle; isRunning
            // shows that the context started it.
            assertTrue(((org.springframework.context.SmartLifecycle) context.getBean(TypeRuntimeManager.class)).isRunning());
            for (String manager : new String[] {"StageRuntimeManager", "ServiceRuntimeManager", "JobRuntimeManager",
                    "JdbcDataSourceRuntimeManager", "FileServerRuntimeManager", "TypeRuntimeManager"}) {
                assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(DOMAIN + manager)), manager);
            }
            assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
                    new ObjectName("com.pb.spectrum.platform.common:manager=Product Data Import Directories")));
        } finally {
            context.close();
        }
        // After close, the context reports itself inactive.
        assertFalse(context.isActive());
    }

    /** A CAR's stage, the types, an exposed dataflow's streams and a configured connection's table, read over RMI. */
    @Test
    @SuppressWarnings("unchecked")
    void theManagedBeansAnswerOverAJmxConnection() throws Exception {
        // The location of the Derby driver's classes, a jar or a folder, becomes the driver URL in
        // the configuration below.
        File derby = new File(EmbeddedDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        write("jdbcdrivers/jmx.xml", "<jdbcDriver><name>jmx</name><jdbcDriverClassName>org.apache.derby.jdbc.EmbeddedDriver"
                + "</jdbcDriverClassName><driverUrl>" + derby.toURI() + "</driverUrl></jdbcDriver>");
        // An in-memory Derby database named jmx, created on first connect, reached through the
        // driver named jmx above.
        write("datasources/jmx.xml", "<dataSourceConnection><name>jmx</name><driver>jmx</driver><options><entry>"
                + "<key>url</key><value>jdbc:derby:memory:jmx;create=true</value></entry></options></dataSourceConnection>");
        // The stage settings are escaped XML, so they reach the dataflow as text; the stage is
        // labelled read with location file:/data/a.txt, which getJobStreams must report below.
        write("dataflows/jmx.xml", "<dataflow><name>jmx</name><stages><stageName>reader</stageName><label>read</label>"
                + "<settings>&lt;settings&gt;&lt;location&gt;file:/data/a.txt&lt;/location&gt;&lt;/settings&gt;</settings></stages></dataflow>");
        // Written before the server starts, and deleted in finally.
        File car = new File(RuntimeSystemUtils.DEPLOY_DIR, "jmx.car");
        String stage = "RemoteServerTest.Stage";
        PeerServer.car(car, "jmx", stage, PeerStage.class, PeerStage.Settings.class,
                "com/pb/spectrum/platform/server/runtime/core/remote/impl/PeerStage.xml");
        ConfigurableApplicationContext context = RuntimeServer.start();
        // Port 0 lets the system pick a free port, and getAddress below returns the real one; the
        // null map passes no environment.
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("rmi", "127.0.0.1", 0), null, ManagementFactory.getPlatformMBeanServer());
        server.start();
        try (JMXConnector client = JMXConnectorFactory.connect(server.getAddress())) {
            MBeanServerConnection jmx = client.getMBeanServerConnection();
            JdbcDataSourceConnection connection = context.getBean(JdbcDataSourceRuntimeManagerImpl.class).getConnection("jmx");
            try (Connection c = context.getBean(JdbcDataSourceFactory.class).create(connection).getConnection()) {
                // Gives the database a table APP.JMX with one INT column for getEntityMetadata to
                // read.
                c.createStatement().execute("CREATE TABLE APP.JMX (ID INT)");
            }
            // The CAR's stage may appear only after start returns, so this polls for up to 100 ×
            // 100 ms = 10 s.
            for (int i = 0; context.getBean(StageRuntimeManager.class).getRegisteredStage(stage) == null; i++) {
                assertTrue(i < 100, "the archive's stage is registered");
                Thread.sleep(100);
            }

            // Values read through the connector cross RMI, so these are deserialized copies,
            // compared by name and count rather than by identity.
            Collection<StageRegistration> stages = (Collection<StageRegistration>) jmx.getAttribute(
                    new ObjectName(DOMAIN + "StageRuntimeManager"), "RegisteredStages");
            assertTrue(stages.stream().anyMatch(r -> stage.equals(r.getMetadata().getName())));
            Collection<TypeDefinition> types = (Collection<TypeDefinition>) jmx.getAttribute(
                    new ObjectName(DOMAIN + "TypeRuntimeManager"), "TypeDefinitions");
            assertEquals(context.getBean(TypeRuntimeManagerImpl.class).getTypeDefinitions().size(), types.size());
            assertTrue(types.stream().anyMatch(t -> "string".equals(t.getName())));
            // Operations are invoked with their parameter types given as class names;
            // getJobStreams receives the dataflow name jmx.
            List<StageStreamLocation> streams = (List<StageStreamLocation>) jmx.invoke(new ObjectName(DOMAIN + "JobRuntimeManager"),
                    "getJobStreams", new Object[] {"jmx"}, new String[] {String.class.getName()});
            assertEquals("read file:/data/a.txt", streams.get(0).getStageName() + " " + streams.get(0).getUrl());
            DataSourceEntity entity = (DataSourceEntity) jmx.invoke(new ObjectName(DOMAIN + "JdbcDataSourceRuntimeManager"),
                    "getEntityMetadata", new Object[] {connection, "APP/JMX"},
                    new String[] {JdbcDataSourceConnection.class.getName(), String.class.getName()});
            // Derby reports the INT column as INTEGER; the entity is named schema/table, here
            // APP/JMX.
            assertEquals(Map.of("ID", "INTEGER"), entity.getColumns());
        } finally {
            // The connector stops before the context closes, and the CAR is deleted so that a
            // later start does not deploy it.
            server.stop();
            context.close();
            Files.delete(car.toPath());
        }
    }

    private static void write(String path, String xml) throws Exception {
        File file = new File(CommonSystemUtils.CONF_DIR, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
