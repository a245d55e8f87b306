/*
 * Hands stages a ResourceBundleFactory made of nested lambdas. Given a bundle type and name, it
 * yields a function from a stream name to an in-memory output stream. Written bytes are held until
 * close. close then passes them to the job transaction provider together with the job id, bundle
 * type, bundle name and stream name.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource;

import com.g1.dcg.stage.ResourceBundleFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Gives a job's stages a ResourceBundleFactory whose bundles are kept with the job: a stream is stored when closed. */
public class ResourceBundleDecorator implements DataflowDecorator {
    private final String jobId;
    private final JobTransactionProvider jobTransactionProvider;

    public ResourceBundleDecorator(String jobId, JobTransactionProvider jobTransactionProvider) {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
    }

    @Override
    public Object getInterface(Class<?> type, ServerStageContext stage) {
        if (type != ResourceBundleFactory.class) {
            return null;
        }
        // Nothing reaches the provider before close. A stream that is never closed stores nothing,
        // and the whole content stays in memory until close.
        ResourceBundleFactory factory = (bundleType, bundleName) -> streamName -> new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                try {
                    jobTransactionProvider.addResourceBundleStream(jobId, bundleType, bundleName, streamName, toByteArray());
                } catch (JobTransactionException e) {
                    // Wrapped in IOException, the only checked type close may throw, so the caller
                    // of close sees the failure.
                    throw new IOException(e);
                }
            }
        };
        return factory;
    }
}
