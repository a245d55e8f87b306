package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.BatchedRemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.DataMapMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.OutputStreamMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Sends the data maps of one input port on the request stream; returns how many it sent. */
public class SendRequestMessageRunner implements Callable<Long> {
    private static final Log log = LogFactory.getLog(SendRequestMessageRunner.class);
    private final String id;
    private final int portIndex;
    private final DataMapInput input;
    private final StreamingService streamingService;
    private final String path;

    public SendRequestMessageRunner(String id, int portIndex, DataMapInput input, StreamingService streamingService, String path) {
        this.id = id;
        this.portIndex = portIndex;
        this.input = input;
        this.streamingService = streamingService;
        this.path = path;
    }

    /** The stream is closed at the end of the port, so the remote side sees the end of its input. */
    @Override
    public Long call() throws Exception {
        long count = 0;
        RemoteStageMessageSender sender = new BatchedRemoteStageMessageSender(
                new OutputStreamMessageSender(streamingService.postStream(path).getOutputStream()));
        try {
            DataMap dataMap;
            while ((dataMap = input.read()) != null) {
                sender.send(new DataMapMessage(portIndex, dataMap));
                count++;
            }
        } finally {
            sender.close();
            if (log.isDebugEnabled()) {
                log.debug("Finished id=" + id + ", port=" + portIndex + ", count=" + count);
            }
        }
        return count;
    }
}
