package com.pb.spectrum.platform.server.common.scheduling;

/** A scheduled task. */
public interface GeneralTask {

    String getName();

    /** What a task runs. */
    enum RunnableType {
        PROCESS
    }
}
