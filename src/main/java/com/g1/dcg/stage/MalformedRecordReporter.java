package com.g1.dcg.stage;

/** Given to a stage by {@code StageContext.getInterface}: it reports the records it could not process. */
public interface MalformedRecordReporter {
    void reportMalformedRecord(DataMap record);
}
