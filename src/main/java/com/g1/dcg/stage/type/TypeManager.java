/*
 * Maps a registered type name to its Java class, or throws.
 */
package com.g1.dcg.stage.type;

public interface TypeManager {
    Class getTypeClass(String typeName) throws TypeConverterException;
}
