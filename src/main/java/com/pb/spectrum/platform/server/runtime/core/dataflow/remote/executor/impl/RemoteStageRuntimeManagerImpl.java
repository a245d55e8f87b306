/*
 * Starts remote stage runners on one cached thread pool and keeps an entry per request id until
 * cleanup. initialize must run before start or cleanup, since it creates the map. The process
 * builder and class loader manager must be set before start. start builds a runner with the
 * current class loader and submits it. It then returns a response carrying the runner's request
 * and response stream ids, so the caller can connect to both streams.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageRuntimeManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteStageRuntimeManagerImpl implements RemoteStageRuntimeManager {

    private static final Log log = LogFactory.getLog(RemoteStageRuntimeManager.class);

    /**
     * A cached pool makes a new thread whenever none is idle. The reader that each running runner
     * submits to this same pool therefore always gets a thread while its runner waits on it.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Dataflow-RemoteExecutor"));
    private Map<String,RemoteStageRunnerRegistration> registeredRunners;
    private RemoteStageProcessBuilder processBuilder;
    private ClassLoaderManager classLoaderManager;

    public void setRemoteStageProcessBuilder(RemoteStageProcessBuilder builder) {
        this.processBuilder = builder;
    }

    public void setClassLoaderManager(ClassLoaderManager clMgr) {
        this.classLoaderManager = clMgr;
    }

    public void initialize() {
        registeredRunners = new HashMap<String,RemoteStageRunnerRegistration>();
    }

    public RemoteStageStartResponse start(RemoteStageStartRequest startRequest) throws RemoteStageException {
        if (log.isDebugEnabled()) {
            log.debug("Start: " + startRequest);
        }
        try {

            RemoteStageRunner runner = new RemoteStageRunner(startRequest,executor,processBuilder,classLoaderManager.getClassLoader());
            // The runner is submitted before the response is built, so it may already be running
            // when start returns. A second start with the same request id replaces the earlier
            // entry in the map.
            registeredRunners.put(startRequest.getRequestId(),new RemoteStageRunnerRegistration(runner,executor.submit(runner)));

            RemoteStageStartResponse response = new RemoteStageStartResponse(startRequest.getRequestId());
            response.setRequestPath(runner.getRequestStreamId());
            response.setResponsePath(runner.getResponseStreamId());
            return response;

        } catch ( MalformedURLException e ) {
            // The runner constructor declares IOException, and both catches wrap the failure in
            // the checked exception this interface uses.
            throw new RemoteStageException(e);
        } catch ( IOException e ) {
            throw new RemoteStageException(e);
        }
    }

    public void cleanup(String requestId) {
        if (log.isDebugEnabled()) {
            log.debug("Cleanup: " + requestId);
        }

        // This only drops the map entry. Nothing here touches the runner that was already
        // submitted, and an unknown id is a no-op.
        registeredRunners.remove(requestId);
    }

    private class RemoteStageRunnerRegistration {

        RemoteStageRunnerRegistration(RemoteStageRunner runner, Future<Long> control) {
        }
    }
}
