/*
 * Runs one remote stage exchange on a thread pool and waits for it to finish. execute submits a
 * SendRequestMessageRunner for each input, which gets the correlation id, the input's position,
 * the streaming service and the request path. After those it submits one
 * ReceiveResponseMessageRunner, which reads the response path into the outputs, the report and the
 * resource bundles. It then waits on every future and turns the first failure, in submission
 * order, into a RemoteStageException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStageController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteStageControllerImpl implements RemoteStageController {
    /**
     * Logs under the interface's class name, not this class's.
     */
    private static final Log log = LogFactory.getLog( RemoteStageController.class );
    /**
     * Each controller has its own cached pool, and the tasks are submitted together without
     * waiting, so n inputs can run n + 1 threads at once.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Dataflow-RemoteController"));
    private String correlationId;
    private List<DataMapInput> inputs;
    private List<DataMapOutput> outputs;
    /**
     * Futures are kept in submission order, and execute starts a fresh list on each call.
     */
    private List<Future<Long>> futures;
    private StreamingService streamingService;
    private String requestPath;
    private String responsePath;
    private Report reportInterface;
    private ResourceBundleFactory resourceBundleFactory;
    private ExceptionHandler exceptionHandler;
    private ClassLoader cl;



    public RemoteStageControllerImpl(String correlationId, List<DataMapInput> inputs, List<DataMapOutput> outputs, StreamingService streamingService, ExceptionHandler exceptionHandler, Report reportInterface, ResourceBundleFactory resourceBundleFactory, String requestPath, String responsePath, ClassLoader cl) {
        this.correlationId = correlationId;
        this.inputs = inputs;
        this.outputs = outputs;
        this.streamingService = streamingService;
        this.reportInterface = reportInterface;
        this.resourceBundleFactory = resourceBundleFactory;

        this.exceptionHandler = exceptionHandler;

        this.requestPath = requestPath;
        this.responsePath = responsePath;
        this.cl = cl;
    }

    @Override
    public void execute() throws RemoteStageException {
        if( log.isDebugEnabled() ) {
            log.debug( "Starting" );
        }

        try {
            futures = new ArrayList<>();
            startupController();

            if( log.isDebugEnabled() ) {
                log.debug("Starting senders");
            }


            if( log.isDebugEnabled() ) {
                log.debug("Waiting on futures");
            }
            // Waits in submission order, senders first and the receiver last. A task failure is
            // logged as a warning, and the first one is thrown once every task has ended. An
            // interrupt restores the flag and moves on to the next future.
            RemoteStageException failure = null;
            for( Future<Long> future : futures ) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    log.warn( e );
                    if( failure == null ) {
                        // The first failure in submission order wins, not the first in time: if
                        // the receiver fails before sender 0 but both fail, sender 0's cause is
                        // thrown.
                        failure = new RemoteStageException( e.getCause() );
                    }
                }
            }
            if( failure != null ) {
                throw failure;
            }

        } catch (IOException e) {
            // An IOException raised while the tasks are being set up is wrapped here.
            throw new RemoteStageException(e);
        } finally {
            if( log.isDebugEnabled() ) {
                log.debug( "Finished" );
            }
        }
    }


    private void startupController() throws IOException {

        // x is the input's position; three inputs get 0, 1 and 2, in the same port order that
        // RemoteStage used to build the list.
        int x = 0;
        for( DataMapInput input : inputs ) {
            futures.add( executor.submit(new SendRequestMessageRunner(correlationId, x, input, streamingService, requestPath )) );
            x++;
        }

        // Submitted last, so its future is the last one awaited.
        futures.add( executor.submit(new ReceiveResponseMessageRunner(correlationId, outputs, streamingService, responsePath, exceptionHandler, reportInterface, resourceBundleFactory, cl )) );

    }

}
