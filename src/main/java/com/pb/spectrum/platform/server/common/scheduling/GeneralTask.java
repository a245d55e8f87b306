package com.pb.spectrum.platform.server.common.scheduling;

import java.util.Date;

/** A scheduled task: what it runs (by type and name), first at its start and then every repeat (0: once). */
public interface GeneralTask {

    String getName();

    RunnableType getType();

    /** The name of what the task runs, as a process flow's exposed name. */
    String getRunnableName();

    Date getStart();

    long getRepeatSeconds();

    /** What a task runs. */
    enum RunnableType {
        PROCESS
    }
}
