/*
 * Carries one chunk of a named stream, identified by bundle name, bundle type and stream name.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import java.util.Arrays;

/** A chunk of bytes for one stream of a resource bundle. */
public class ResourceBundleDataMessage implements RemoteStageMessage {
    private final String bundleName;
    private final String bundleType;
    private final String streamName;
    private final byte[] bytes;
    private final int size;

    /** Copies the first size bytes, so the caller may reuse its buffer. */
    public ResourceBundleDataMessage(String bundleName, String bundleType, String streamName, byte[] bytes, int size) {
        this.bundleName = bundleName;
        this.bundleType = bundleType;
        this.streamName = streamName;
        // Arrays.copyOf truncates to size, or pads with zeros when size exceeds the buffer length;
        // a negative size throws NegativeArraySizeException.
        this.bytes = Arrays.copyOf(bytes, size);
        this.size = size;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getBundleType() {
        return bundleType;
    }

    public String getStreamName() {
        return streamName;
    }

    /**
     * Returns the internal copy, whose length equals size.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        // Shows the size but not the bytes.
        return "ResourceBundleDataMessage[bundle=" + bundleName + "." + bundleType + ", stream=" + streamName + ", size=" + size + "]";
    }
}
