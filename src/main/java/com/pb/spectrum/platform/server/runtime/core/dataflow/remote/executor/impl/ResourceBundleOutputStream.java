/*
 * Buffers bytes written for one named stream of a resource bundle and sends them through a message
 * sender as data messages. Each full buffer goes out at once; any remainder goes at flush or
 * close. Each message carries the bundle name, type, stream name, buffer and byte count.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ResourceBundleDataMessage;

import java.io.IOException;
import java.io.OutputStream;

public class ResourceBundleOutputStream extends OutputStream {

    private String bundleName;
    private String bundleType;
    private String streamName;
    private RemoteStageMessageSender sender;
    private byte[] buffer;
    private int count;

    ResourceBundleOutputStream(String bundleName, String bundleType, String streamName, RemoteStageMessageSender sender, int bufferSize) {
        this.bundleName = bundleName;
        this.bundleType = bundleType;
        this.streamName = streamName;
        this.sender = sender;
        // bufferSize must be positive; with 0, the first write stores past the end of the array.
        this.buffer = new byte[bufferSize];
    }

    @Override
    public void write(int b) throws IOException {

        buffer[count] = (byte)b;
        // With bufferSize 4, writing 10 bytes sends two 4-byte messages as the buffer fills. The
        // last 2 bytes wait for flush or close.
        if ( ++count >= buffer.length ) {
            flush();
        }

    }

    @Override
    public void flush() throws IOException {
        try {
            if ( count > 0 ) {
                ResourceBundleDataMessage msg = new ResourceBundleDataMessage(bundleName,bundleType,streamName,buffer,count);
                // count is reset before sending, so a failed send leaves nothing pending for the
                // next flush.
                count = 0;
                sender.send(msg);
            }
        } catch ( RemoteStageException e ) {
            // This wraps the sender's checked exception to fit the IOException that OutputStream
            // declares.
            throw new IOException(e);
        }

    }

    @Override
    public void close() throws IOException {
        // close sends the remainder but does not close the sender, which stays with the caller.
        flush();
    }

}
