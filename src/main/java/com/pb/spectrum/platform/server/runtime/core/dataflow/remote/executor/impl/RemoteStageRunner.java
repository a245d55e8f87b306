/*
 * Runs one remote stage request on a pool thread. The request and response stream ids are made in
 * the constructor, so the caller can hand them out before call runs. call opens the response
 * stream, builds the stage process around a batched sender on it, and submits a reader for the
 * request stream to the same executor. It then executes the process on its own thread and returns
 * the count that the reader's future yields. The user captured at construction is set on the
 * running thread for the whole call and cleared at the end.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.BatchedRemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ExceptionMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.OutputStreamMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public class RemoteStageRunner implements Callable<Long> {

    private static final Log log = LogFactory.getLog(RemoteStageRunner.class);

    private String requestStreamId;
    private String responseStreamId;
    private RemoteStageStartRequest startRequest;
    private ExecutorService executor;
    private RemoteStageProcessBuilder processBuilder;
    private RemoteStageMessageSender sender;
    private ClassLoader cl;
    /**
     * A field initializer runs on the constructing thread, so this holds the user who created the
     * runner, not whoever owns the pool thread that later runs call.
     */
    private final String user = SecurityHelper.getInstance().getLoggedInUsername();


    public RemoteStageRunner(RemoteStageStartRequest startRequest, ExecutorService executor, RemoteStageProcessBuilder processBuilder, ClassLoader cl)
        throws IOException
    {
        this.startRequest = startRequest;
        this.executor = executor;
        this.processBuilder = processBuilder;
        // Two independent random ids; call turns each into an "esclient:" URL, and the getters
        // below expose them for the start response.
        requestStreamId = UUID.randomUUID().toString();
        responseStreamId = UUID.randomUUID().toString();
        this.cl = cl;
    }

    public String getRequestStreamId() {
        return requestStreamId;
    }

    public String getResponseStreamId() {
        return responseStreamId;
    }

    @Override
    public Long call() throws Exception
    {
        if (log.isDebugEnabled()) {
            log.debug("Starting id=" + startRequest.getRequestId());
        }
        SecurityHelper.getInstance().setLoggedInUser(user);
        long count = 0;
        Future<Long> future            = null;
        RemoteStageProcess  process    = null;
        List<RemoteStageInput> inputs  = null;
        try {
            URL localRequestURL = new URL("esclient:" + requestStreamId);
            URL localResponseURL = new URL("esclient:" + responseStreamId);
            // The sender is built before anything else that can fail in the request itself, so the
            // catch can report later failures through it. If the URL or connection fails first,
            // sender stays null and the catch rethrows.
            sender = new BatchedRemoteStageMessageSender(new OutputStreamMessageSender(localResponseURL.openConnection().getOutputStream()));
            process     = processBuilder.createProcess(startRequest,sender);
            inputs = process.getInputs();

            // The reader is created only after the process exists, because it is given the process
            // inputs. It runs concurrently with execute below, on a thread of the same executor.
            ReceiveDataMapMessageRunner requestRunner = new ReceiveDataMapMessageRunner(startRequest.getRequestId(),localRequestURL,inputs,cl);
            future = executor.submit(requestRunner);

            // The process runs on this thread while the reader fills its inputs in parallel.
            process.execute();

        } catch ( Exception e ) {
            // A failure is reported to the remote side as a message on the response stream, and
            // then the inputs are closed. Without a response stream the failure is thrown as is.
            if ( null == sender ) {
                throw e;
            }
            sender.send(generateExceptionMessage(e));
            sender.close();
            if ( null != inputs ) {
                for ( RemoteStageInput input : inputs) { input.close(); }
            }
        } finally {
            try {
                if ( null != future ) {
                    // This blocks until the request reader ends. Its result becomes the returned
                    // count, which stays 0 if the reader was never submitted. A failure inside the
                    // reader surfaces from get as ExecutionException, after the closing below.
                    count = future.get().longValue();
                }
            } finally {
                if ( null != sender ) {
                    sender.close();
                }
                // This clears the user from the pool thread, so it does not carry into the next
                // task that thread runs.
                SecurityHelper.getInstance().setLoggedInUser(null);
                if (log.isDebugEnabled()) {
                    log.debug("Finished id=" + startRequest.getRequestId() + ", count=" + count);
                }
            }
        }
        return count;
    }


    /**
     * Builds the message from the throwable returned by ThrowableUtil.getRootCause, not from the
     * outer wrapper. The text is that throwable's own message, which may be null. Its stack frames
     * follow, each frame's toString on its own line and ending in '\n', so a trace of three frames
     * gives three lines.
     */
    private ExceptionMessage generateExceptionMessage(Throwable throwable)
    {
        if (log.isDebugEnabled()) {
            log.debug(throwable);
        }
        Throwable rootCause = ThrowableUtil.getRootCause(throwable);

        String message = rootCause.getMessage();
        StringBuilder stackTrace = new StringBuilder();
        for ( StackTraceElement element : rootCause.getStackTrace() ) {
            stackTrace.append(element.toString());
            stackTrace.append('\n');
        }

        return new ExceptionMessage(message,stackTrace.toString());
    }
}
