package com.g1.dcg.stage;

/** A stage's input port: where the rows of its upstream stage arrive. */
public interface InputPort {
    /** The next row, or null once the upstream stage is done. */
    DataMap read();
}
