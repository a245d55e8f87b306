/*
 * Hands each stage that asks for a MalformedRecordReporter a reporter that counts its reports per
 * stage id. When a report pushes the count past the maximum, the reporter calls fail on the
 * stage's dataflow with a StageException naming the stage. Requests for any other interface type
 * get null.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.g1.dcg.stage.MalformedRecordReporter;
import com.g1.dcg.stage.StageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Fails a job once a stage reports more malformed records than the maximum. */
public class MalformedRecordDataflowDecorator implements DataflowDecorator {
    private final int maximumMalformedRecords;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    public MalformedRecordDataflowDecorator(int maximumMalformedRecords) {
        this.maximumMalformedRecords = maximumMalformedRecords;
    }

    @Override
    public Object getInterface(Class<?> type, ServerStageContext stage) {
        if (type != MalformedRecordReporter.class) {
            return null;
        }
        // There is one counter per stage id, shared by every reporter handed out for that stage. A
        // stage that asks twice still counts toward one total.
        AtomicInteger count = counts.computeIfAbsent(stage.getStageId(), id -> new AtomicInteger());
        return (MalformedRecordReporter) record -> {
            // Example: with a maximum of 2, the third report makes the count 3 and calls fail.
            // With a maximum of 0, the first report fails. Every report above the maximum calls
            // fail.
            if (count.incrementAndGet() > maximumMalformedRecords) {
                stage.getDataflow().fail(stage.getStageId(), new StageException("Stage " + stage.getStageId()
                        + " reported more than " + maximumMalformedRecords + " malformed records"));
            }
        };
    }
}
