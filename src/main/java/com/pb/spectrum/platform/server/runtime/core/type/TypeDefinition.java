package com.pb.spectrum.platform.server.runtime.core.type;

import java.util.Collection;
import java.util.Map;

/** A complex type: its name, its class, its options (e.g. "pattern") and its nested types. */
public interface TypeDefinition {
    String getName();

    Class<?> getTypeClass();

    Map<String, Object> getOptions();

    Collection<TypeDefinition> getChildDefinitions();
}
