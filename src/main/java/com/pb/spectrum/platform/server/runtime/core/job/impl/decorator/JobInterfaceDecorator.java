package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator;

import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;

/** Gives a job's stages the job interface. */
public class JobInterfaceDecorator implements DataflowDecorator {
}
