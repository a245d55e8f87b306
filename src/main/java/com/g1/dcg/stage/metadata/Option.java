/*
 * An empty metadata class with no fields or methods.
 */
package com.g1.dcg.stage.metadata;

public class Option {
}
