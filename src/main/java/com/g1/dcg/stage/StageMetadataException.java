/*
 * A checked exception with no message or cause of its own.
 */
package com.g1.dcg.stage;

public class StageMetadataException extends Exception {
}
