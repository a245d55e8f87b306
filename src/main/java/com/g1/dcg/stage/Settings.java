package com.g1.dcg.stage;

/** A stage's settings, read from their XML form. */
public interface Settings {
    ValidationResults initialize(String settings) throws StageException;
}
