package com.g1.dcg.stage;

/** A stage bean whose initialize() is its init method. */
public interface Initializable {
    void initialize();
}
