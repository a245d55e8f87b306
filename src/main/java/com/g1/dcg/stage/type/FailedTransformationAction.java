package com.g1.dcg.stage.type;

/** What a converter does with a value it cannot convert. */
public enum FailedTransformationAction {
}
