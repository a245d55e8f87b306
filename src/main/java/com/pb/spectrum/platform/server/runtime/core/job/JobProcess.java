package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;

/** A job's dataflow process, run on the job executor. */
public interface JobProcess extends Runnable {
    String getJobId();

    /** The name of the job's dataflow. */
    String getJobName();

    DataflowProcess getProcess();

    void registerListener(EventListener listener, Class<? extends Event> eventType);

    void pause();

    void resume();

    void cancel(String comment);
}
