/*
 * Maps between type names and their classes and gives a type's default pattern; an unknown name
 * can fail with TypeConverterException.
 */
package com.pb.spectrum.platform.server.runtime.api.type;

import com.g1.dcg.stage.type.TypeConverterException;

public interface TypeRuntimeProvider {
    Class<?> getTypeClass(String typeName) throws TypeConverterException;

    String getTypeName(Class<?> typeClass);

    String getDefaultPattern(String typeName);
}
