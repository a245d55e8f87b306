package com.g1.dcg.stage;

/** A stage bean whose dispose() is its destroy method. */
public interface Disposable {
    void dispose();
}
