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
        assertEquals(I4Point.class, types.getTypeClass("i4point"));
        assertEquals("i4point", types.getTypeName(I4Point.class));
        assertEquals("x;y", types.getDefaultPattern("i4point"));
        assertEquals(String.class, types.getTypeClass("string"));
        assertNull(types.getDefaultPattern("string"));
        assertTrue(types.getClassLoaders().contains(I4Point.class.getClassLoader()));
        assertThrows(TypeConverterException.class, () -> types.getTypeClass("i4.none"));

        TypeDefinition definition = types.getTypeDefinition("i4point");
        ServerDefinition remote = new ServerDefinition("i4-types-remote", true);
        types.register(definition, remote);
        types.unregister("i4point");
        assertSame(definition, types.getTypeDefinition("i4point"), "the remote owner keeps it");
        types.unregisterAll(remote);
        assertNull(types.getTypeDefinition("i4point"));
        assertNull(types.getTypeName(I4Point.class));
        assertFalse(types.getClassLoaders().contains(I4Point.class.getClassLoader()));
    }

    @Test
    void converterBeanOfTheTypesXmlIsCreatedThroughTheFactory() throws Exception {
        TypeConverterFactory factory = ctx.getBean("typeConverterFactory", TypeConverterFactory.class);
        assertTrue(factory.canConvert(I4Point.class, String.class));
        assertFalse(factory.canConvert(String.class, I4Point.class));
        assertSame(I4PointConverterFactory.CONVERTER, factory.create(I4Point.class, String.class, null, Locale.FRENCH, null, null));
        assertThrows(TypeConverterException.class, () -> factory.create(String.class, I4Point.class, null, null, null, null));
    }
}
