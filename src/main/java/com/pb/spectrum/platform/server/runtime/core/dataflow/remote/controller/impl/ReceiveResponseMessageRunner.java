/*
 * Reads the remote stage's reply stream as one task and routes each decoded message to a local
 * target. call opens the stream at the response path and decodes messages with the given class
 * loader. It sends data maps to the output at the message's port index, exception messages to the
 * exception handler and report rows to the report interface. Resource bundle bytes go to bundle
 * streams opened on first use, and composite messages are unpacked recursively. It returns the
 * number of top-level messages read, and it closes the bundle streams it opened however the loop
 * ends.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ResourceBundle;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.ResourceBundlesNotSupportedException;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.CompositeRemoteStageMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.DataMapMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ExceptionMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.InputStreamMessageReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ReportDataMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ResourceBundleDataMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public class ReceiveResponseMessageRunner implements Callable<Long> {
    private static final Log log = LogFactory.getLog( ReceiveResponseMessageRunner.class );
    private String id;
    private List<DataMapOutput> outputs;
    private StreamingService streamingService;
    private String path;
    private ExceptionHandler exceptionHandler;
    private Report reportInterface;
    private ResourceBundleFactory resourceBundleFactory;
    /**
     * Keyed by bundle name, a dot, then bundle type; bundle "geo" of type "idx" gets the key
     * "geo.idx". Each value holds the streams opened for that bundle.
     */
    private Map<String, ResourceBundleStreams> resourceBundles;
    /**
     * Passed to InputStreamMessageReceiver so it can decode messages.
     */
    private ClassLoader cl;

    public ReceiveResponseMessageRunner(String id, List<DataMapOutput> outputs, StreamingService streamingService, String path, ExceptionHandler exceptionHandler, Report reportInterface, ResourceBundleFactory resourceBundleFactory, ClassLoader cl) {
        this.id = id;
        this.outputs = outputs;
        this.streamingService = streamingService;
        this.exceptionHandler = exceptionHandler;
        this.path = path;
        this.reportInterface = reportInterface;
        this.resourceBundleFactory = resourceBundleFactory;
        this.resourceBundles = new HashMap<>();
        this.cl = cl;
    }

    @Override
    public Long call() throws Exception {
        if( log.isDebugEnabled() ) {
            log.debug("Starting id=" + id);
        }
        // Counts only top-level messages, so a composite holding three children adds one.
        long count = 0;

        try {
            InputStream responseStream = streamingService.getStream( path ).getInputStream();
            RemoteStageMessageReceiver receiver = new InputStreamMessageReceiver( responseStream, cl );

            RemoteStageMessage msg = null;
            // The loop ends when receive returns null.
            while( (msg = receiver.receive() ) != null ) {
                handleMessage(msg);
                count++;
            }
        } catch( AbortedException e ) {
            // do nothing
        } finally {
            // Runs in the finally, so bundle streams opened before a failure are still closed.
            closeResourceBundles();
            if( log.isDebugEnabled() ) {
                log.debug("Finished id=" + id + ", count=" + count);
            }
        }
        return count;
    }

    private void closeResourceBundles() {
        for( ResourceBundleStreams rbs : resourceBundles.values() ) {
            rbs.close();
        }
    }

    /**
     * Any exception from a handler is wrapped in a new RemoteStageException, including one from a
     * nested message, so a failure inside a composite is wrapped once per nesting level. A message
     * of any other type is ignored but is still counted by call.
     */
    private void handleMessage( RemoteStageMessage msg ) throws RemoteStageException {
        try {

            if (msg instanceof DataMapMessage) {
                handleDataMapMessage((DataMapMessage) msg);
            } else if (msg instanceof ExceptionMessage) {
                handleExceptionMessage((ExceptionMessage) msg);
            } else if (msg instanceof CompositeRemoteStageMessage) {
                handleCompositeMessage((CompositeRemoteStageMessage) msg);
            } else if (msg instanceof ReportDataMessage) {
                handleReportDataMessage((ReportDataMessage) msg);
            } else if (msg instanceof ResourceBundleDataMessage) {
                handleResourceBundleDataMessage((ResourceBundleDataMessage) msg);
            }
        } catch( Exception e ) {
            throw new RemoteStageException( e );
        }

    }

    private void handleReportDataMessage(ReportDataMessage msg) {
        reportInterface.storeData( msg.getTableName(), msg.getData() );
    }

    private void handleCompositeMessage( CompositeRemoteStageMessage msg ) throws RemoteStageException {
        // Children are handled in list order, and the first child that fails stops the rest.
        for( RemoteStageMessage childMessage : msg.getMessages() ) {
            handleMessage( childMessage );
        }
    }

    private void handleExceptionMessage(ExceptionMessage msg) throws RemoteStageException {
        if( log.isDebugEnabled() ){
            log.debug("RemoteStageException:\n" + msg.getStacktrace());
        }

        // Only the remote message text goes into the new exception; the remote stack trace reaches
        // only the debug log.
        exceptionHandler.handleException( "ExceptionMessage", new RemoteStageException( msg.getMessage() ) );
    }

    private void handleDataMapMessage(DataMapMessage msg) {
        // The port index is a position in the outputs list, which RemoteStage fills in port order;
        // an index outside the list throws IndexOutOfBoundsException, which handleMessage wraps.
        DataMapOutput output = outputs.get( msg.getPortIndex() );
        output.write( msg.getDataMap() );
    }

    private void handleResourceBundleDataMessage(ResourceBundleDataMessage msg) throws IOException, ResourceBundlesNotSupportedException {
        OutputStream output = getOutputStream( msg );
        if( log.isDebugEnabled() ) {
            log.debug( "Writing " + msg );
        }

        // Writes only the first getSize bytes, so the byte array may be larger than the payload.
        output.write( msg.getBytes(), 0, msg.getSize() );
    }

    private OutputStream getOutputStream(ResourceBundleDataMessage msg) throws IOException, ResourceBundlesNotSupportedException {
        String key = msg.getBundleName() + "." + msg.getBundleType();
        ResourceBundleStreams bundleStreams = resourceBundles.get(key);
        if( bundleStreams == null ) {
            // The factory is called once for each name and type; later messages with the same key
            // reuse the bundle and its streams.
            bundleStreams = new ResourceBundleStreams( resourceBundleFactory.create( msg.getBundleType(), msg.getBundleName() ) );
            resourceBundles.put( key, bundleStreams );
        }

        // Within a bundle, streams are keyed by stream name and created on first use.
        return bundleStreams.getStream( msg.getStreamName() );
    }

    /**
     * Holds one resource bundle together with the output streams opened on it, keyed by name.
     */
    private static class ResourceBundleStreams {
        private ResourceBundle resourceBundle;
        private Map<String, OutputStream> streams;

        ResourceBundleStreams( ResourceBundle resourceBundle ) {
            this.streams = new HashMap<>();
            this.resourceBundle = resourceBundle;
        }

        void close() {
            for( OutputStream output : streams.values() ) {
                // Closes quietly, so one failing stream does not stop the others from being
                // closed.
                IOUtils.closeQuietly( output );
            }
        }

        /**
         * Synchronized so that the lookup and the creation happen as one step on each holder.
         */
        synchronized OutputStream getStream( String name ) throws IOException {
            OutputStream outputStream = streams.get( name );
            if( outputStream == null ) {
                outputStream = resourceBundle.createOutputStream( name );
                streams.put( name, outputStream );
            }

            return outputStream;
        }
    }
}
