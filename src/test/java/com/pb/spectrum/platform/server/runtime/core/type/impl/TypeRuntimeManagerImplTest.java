/*
 * Integration tests that start one runtime server and check the type manager and the converter
 * factory beans against the types XML on the test class path. The first test reads the testpoint
 * type, then gives it a second owner and removes both owners in turn. The second checks that the
 * converter factory bean hands conversions to TestPointConverterFactory.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class TypeRuntimeManagerImplTest {

    private static ConfigurableApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = RuntimeServer.start();
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void typesXmlOnTheClassPathIsRegisteredAtStartAndKeptUntilItsLastOwnerLeaves() throws Exception {
        TypeRuntimeManager types = ctx.getBean(TypeRuntimeManager.class);
        // testpoint comes from the types XML with default pattern "x;y"; the built-in string type
        // has no pattern.
        assertEquals(TestPoint.class, types.getTypeClass("testpoint"));
        assertEquals("testpoint", types.getTypeName(TestPoint.class));
        assertEquals("x;y", types.getDefaultPattern("testpoint"));
        assertEquals(String.class, types.getTypeClass("string"));
        assertNull(types.getDefaultPattern("string"));
        assertTrue(types.getClassLoaders().contains(TestPoint.class.getClassLoader()));
        // An unknown type name throws TypeConverterException rather than returning null.
        assertThrows(TypeConverterException.class, () -> types.getTypeClass("sample.none"));

        TypeDefinition definition = types.getTypeDefinition("testpoint");
        ServerDefinition remote = new ServerDefinition("types-remote", true);
        // Registering the same definition for a remote server adds a second owner, so removing the
        // local entry keeps the type.
        types.register(definition, remote);
        types.unregister("testpoint");
        assertSame(definition, types.getTypeDefinition("testpoint"), "the remote owner keeps it");
        // Removing the last owner drops the definition, the lookup of the name by class, and the
        // type's class loader.
        types.unregisterAll(remote);
        assertNull(types.getTypeDefinition("testpoint"));
        assertNull(types.getTypeName(TestPoint.class));
        assertFalse(types.getClassLoaders().contains(TestPoint.class.getClassLoader()));
    }

    @Test
    void converterBeanOfTheTypesXmlIsCreatedThroughTheFactory() throws Exception {
        TypeConverterFactory factory = ctx.getBean("typeConverterFactory", TypeConverterFactory.class);
        assertTrue(factory.canConvert(TestPoint.class, String.class));
        assertFalse(factory.canConvert(String.class, TestPoint.class));
        // create returns the shared converter whatever the locale, and with null for the other
        // arguments.
        assertSame(TestPointConverterFactory.CONVERTER, factory.create(TestPoint.class, String.class, null, Locale.FRENCH, null, null));
        // The unsupported direction, String to TestPoint, throws TypeConverterException.
        assertThrows(TypeConverterException.class, () -> factory.create(String.class, TestPoint.class, null, null, null, null));
    }
}
