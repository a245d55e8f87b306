package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.g1.dcg.stage.DataMap;

/** A data map for the port of the given index. */
public class DataMapMessage implements RemoteStageMessage {
    private final int portIndex;
    private final DataMap dataMap;

    public DataMapMessage(int portIndex, DataMap dataMap) {
        this.portIndex = portIndex;
        this.dataMap = dataMap;
    }

    public int getPortIndex() {
        return portIndex;
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
