/*
 * A dataflow stage: execute runs it against the context it is given.
 */
package com.g1.dcg.stage;

public interface Stage {
    void execute(StageContext context) throws StageException;
}
