/*
 * An empty converter type, returned by TypeConverterFactory.create.
 */
package com.g1.dcg.stage.type;

public interface TypeConverter {
}
