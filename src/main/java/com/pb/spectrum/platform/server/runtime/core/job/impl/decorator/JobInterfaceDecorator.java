package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator;

import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;

/** Gives a job's stages the job interface: the process of their job (its id, pause, resume, abort). */
public class JobInterfaceDecorator implements DataflowDecorator {

    @Override
    public Object getInterface(Class<?> type, ServerStageContext stage) {
        return type == DataflowProcess.class ? stage.getDataflow() : null;
    }
}
