/*
 * Where a stage writes each row it sends on to its downstream stage.
 */
package com.g1.dcg.stage;

public interface OutputPort {
    void write(DataMap dataMap);
}
