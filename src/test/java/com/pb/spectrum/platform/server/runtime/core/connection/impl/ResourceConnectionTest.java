/*
 * Checks how the runtime connection manager and the factory provider handle resource connections,
 * using a test-owned connection type whose behaviour is set entirely by its "tables" option. The
 * one-time setup starts the runtime server and writes a stored definition "orderTables" (tables
 * "ORDERS,ITEMS") into the configuration folder. It then registers a factory that builds a
 * TablesConnection from whatever options it is handed. The tests share the static context, manager
 * and provider from that setup, plus the static close counter. They cover testing and listing
 * through stored and unsaved definitions, schema and column lookups, caller options overriding
 * stored ones, refusal of unknown names, and unregistering.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.metadataconnection.MetaDataConnection;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.EntityItemMetadata;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;

import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class ResourceConnectionTest {

    private static final String TYPE_NAME = "Test Tables";
    /**
     * The factory class name here is the same one used for the registration and for the XML's type
     * factory attribute, so this type is the key the stored definition is found under.
     */
    private static final ResourceConnectionType TYPE = new ResourceConnectionType(TablesConnection.class.getName(), TYPE_NAME);
    private static ConfigurableApplicationContext ctx;
    private static ResourceConnectionRuntimeManagerImpl runtime;
    private static ResourceConnectionFactoryProviderImpl provider;

    /** A connection of the test's own factory: its "tables" option lists the tables it reaches. */
    public static class TablesConnection implements ResourceConnection {
        /**
         * Shared by every instance and never reset, so a test compares it with a snapshot taken
         * before its own calls rather than with a fixed number.
         */
        static int closed;
        private final String tables;

        TablesConnection(Map<String, Serializable> options) {
            // String.valueOf turns a missing option into the text "null", so a connection built
            // without options still tests true and lists one table named "null".
            tables = String.valueOf(options.get("tables"));
        }

        public boolean test() {
            // Only an empty option makes the test fail, which is how the unsaved definition with
            // tables "" yields false.
            return !tables.isEmpty();
        }

        public List<EntityInfo> getEntitySchema() throws ResourceConnectionException {
            // The value "fail" makes schema lookup throw, so a test can see a connection exception
            // reach the caller through the provider's connection.
            if (tables.equals("fail")) {
                throw new ResourceConnectionException("unreachable");
            }
            List<EntityInfo> result = new ArrayList<>();
            // Comma-separated names become entities of schema "TEST" in the given order, e.g.
            // "ORDERS,ITEMS" gives ORDERS then ITEMS.
            for (String table : tables.split(",")) {
                result.add(new EntityInfo("TEST", table));
            }
            return result;
        }

        public Map<EntityInfo, EntityItem> getEntityMetadata(List<EntityInfo> entities) {
            Map<EntityInfo, EntityItem> result = new HashMap<>();
            // Every requested entity maps to a single column named after it, e.g. ITEMS gives
            // "ITEMS.ID", so the caller can tell which entity the metadata was built for.
            entities.forEach(e -> result.put(e, new Columns(e.getName() + ".ID")));
            return result;
        }

        public void close() {
            closed++;
        }
    }

    static class Columns implements EntityItemMetadata {
        final String columns;

        Columns(String columns) {
            this.columns = columns;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        ctx = RuntimeServer.start();
        runtime = ctx.getBean(ResourceConnectionRuntimeManagerImpl.class);
        provider = ctx.getBean(ResourceConnectionFactoryProviderImpl.class);
        // The definition must sit in the resourceconnections folder under the configuration
        // directory; mkdirs lets the write succeed on a fresh configuration tree.
        File folder = new File(CommonSystemUtils.CONF_DIR, "resourceconnections");
        folder.mkdirs();
        Files.writeString(new File(folder, "tables.xml").toPath(), definitionXml("orderTables", "ORDERS,ITEMS"));
        ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
        registration.setConnectionFactoryClass(TablesConnection.class.getName());
        registration.setConnectionName(TYPE_NAME);
        // The factory ignores the connection name and builds purely from options, so stored and
        // caller-supplied options decide what each connection sees.
        registration.setFactory((name, options) -> new TablesConnection(options));
        runtime.registerResourceConnection(registration);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    private static String definitionXml(String name, String tables) {
        // Values are concatenated without escaping, so names and tables passed here must not
        // contain quotes or angle brackets.
        return "<resourceConnection name=\"" + name + "\"><type factory=\"" + TablesConnection.class.getName()
                + "\" name=\"" + TYPE_NAME + "\"/><option name=\"tables\" value=\"" + tables + "\"/></resourceConnection>";
    }

    @Test
    void storedConnectionTestsAndListsItsTablesAndColumns() throws Exception {
        assertTrue(runtime.testConnection(TYPE, "orderTables"));
        assertEquals(List.of("orderTables"), provider.listConnectionNames(TYPE_NAME));
        assertEquals(List.of(TYPE), provider.getConnectionTypes("orderTables"));

        // Snapshot of the shared close counter, so only the closes caused by the two provider
        // calls below are counted.
        int closed = TablesConnection.closed;
        assertEquals(List.of(new EntityInfo("TEST", "ORDERS"), new EntityInfo("TEST", "ITEMS")),
                provider.getSchemaEntity(TYPE_NAME, "orderTables", null));
        Columns columns = (Columns) provider.getSchemaEntityMetadata(TYPE_NAME, "orderTables", null, new EntityInfo("TEST", "ITEMS"));
        assertEquals("ITEMS.ID", columns.columns);
        // Each of the two provider lookups is expected to open and close its own connection:
        // exactly 2 closes.
        assertEquals(closed + 2, TablesConnection.closed);
    }

    @Test
    void callersOptionsReplaceTheStoredOnesAndTheProxyPassesErrorsThrough() throws Exception {
        // An unsaved definition with empty tables fails its test and yields false rather than an
        // exception.
        assertFalse(runtime.testConnection(JAXB.unmarshal(new StringReader(definitionXml("unsaved", "")),
                ResourceConnectionDefinition.class)));
        // The caller's "LINES" replaces the stored "ORDERS,ITEMS", so only LINES comes back even
        // though the stored name is given.
        assertEquals(List.of(new EntityInfo("TEST", "LINES")),
                provider.getSchemaEntity(TYPE_NAME, "orderTables", new HashMap<>(Map.of("tables", "LINES"))));
        MetaDataConnection connection = provider.createConnection(TYPE_NAME, null,
                new HashMap<>(Map.of("tables", "fail")), MetaDataConnection.class);
        // The checked exception raised inside the connection reaches the caller as-is, with its
        // original message.
        assertEquals("unreachable", assertThrows(ResourceConnectionException.class, connection::getEntitySchema).getMessage());
    }

    @Test
    void unknownConnectionNameIsRefused() {
        // For an unknown stored name the manager throws its runtime exception, with a cause whose
        // message names the missing connection.
        ResourceConnectionRuntimeException e = assertThrows(ResourceConnectionRuntimeException.class,
                () -> runtime.testConnection(TYPE, "missing"));
        assertTrue(e.getCause().getMessage().contains("missing"));
        // The provider refuses a lookup with neither a name nor options by throwing its checked
        // connection exception.
        assertThrows(ResourceConnectionException.class, () -> provider.createConnection(TYPE_NAME, null, null));
    }

    @Test
    void unregisteredFactoryIsNoLongerFound() {
        ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
        registration.setConnectionName("Test Other");
        // A registration with only a connection name and no factory can still be registered.
        runtime.registerResourceConnection(registration);
        ResourceConnectionType other = new ResourceConnectionType(null, "Test Other");
        // A type with a null factory class and the same connection name finds that exact
        // registration object.
        assertSame(registration, runtime.getResourceConnectionRegistration(other));
        runtime.unregisterResourceConnection(other);
        assertNull(runtime.getResourceConnectionRegistration(other));
    }
}
