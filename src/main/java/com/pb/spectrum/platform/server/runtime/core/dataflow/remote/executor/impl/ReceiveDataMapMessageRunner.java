package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.CompositeRemoteStageMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.DataMapMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.InputStreamMessageReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageReceiver;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Reads the request stream and feeds its data maps to the process's inputs; returns how many it read. */
public class ReceiveDataMapMessageRunner implements Callable<Long> {
    private static final Log log = LogFactory.getLog(ReceiveDataMapMessageRunner.class);
    private final String id;
    private final URL requestURL;
    private final List<RemoteStageInput> inputs;
    private final ClassLoader classLoader;

    public ReceiveDataMapMessageRunner(String id, URL requestURL, List<RemoteStageInput> inputs, ClassLoader classLoader) {
        this.id = id;
        this.requestURL = requestURL;
        this.inputs = inputs;
        this.classLoader = classLoader;
    }

    /** The inputs are closed when the stream ends or fails, so the process does not wait for more. */
    @Override
    public Long call() throws Exception {
        long count = 0;
        try (InputStream in = requestURL.openConnection().getInputStream()) {
            RemoteStageMessageReceiver receiver = new InputStreamMessageReceiver(in, classLoader);
            RemoteStageMessage message;
            while ((message = receiver.receive()) != null) {
                count += handle(message);
            }
        } finally {
            for (RemoteStageInput input : inputs) {
                input.close();
            }
            if (log.isDebugEnabled()) {
                log.debug("Finished id=" + id + ", count=" + count);
            }
        }
        return count;
    }

    private long handle(RemoteStageMessage message) {
        long count = 0;
        if (message instanceof DataMapMessage) {
            DataMapMessage dataMapMessage = (DataMapMessage) message;
            inputs.get(dataMapMessage.getPortIndex()).write(dataMapMessage.getDataMap());
            count++;
        } else if (message instanceof CompositeRemoteStageMessage) {
            for (RemoteStageMessage child : ((CompositeRemoteStageMessage) message).getMessages()) {
                count += handle(child);
            }
        }
        return count;
    }
}
