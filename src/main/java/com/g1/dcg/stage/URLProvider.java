package com.g1.dcg.stage;

/** Marks stage settings that name a stream location, so the stage can be overwritten. */
public interface URLProvider {
}
