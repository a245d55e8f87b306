/*
 * A conversion or type-lookup failure described by a message.
 */
package com.g1.dcg.stage.type;

public class TypeConverterException extends Exception {
    public TypeConverterException(String message) {
        super(message);
    }
}
