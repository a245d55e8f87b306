package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.StageException;

import java.util.ArrayDeque;
import java.util.Deque;

/** The data maps of the request stream for one input port, kept until the process reads them. */
class RemoteStageInputImpl implements RemoteStageInput {

    private final Deque<DataMap> dataMaps = new ArrayDeque<>();
    private boolean closed;

    @Override
    public synchronized void write(DataMap dataMap) {
        dataMaps.add(dataMap);
        notifyAll();
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** The next data map, waiting for it; null once the input is closed and read to its end. */
    synchronized DataMap read() throws StageException {
        while (dataMaps.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new StageException(e);
            }
        }
        return dataMaps.poll();
    }
}
