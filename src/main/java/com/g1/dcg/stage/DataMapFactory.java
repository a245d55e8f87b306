/*
 * Creates new DataMap rows for a dataflow.
 */
package com.g1.dcg.stage;

public interface DataMapFactory {
    DataMap create();
}
