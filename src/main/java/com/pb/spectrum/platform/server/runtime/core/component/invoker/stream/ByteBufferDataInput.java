package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads a response from the mapped buffer, with the control streams signalling when it is filled.
 */
public class ByteBufferDataInput implements DataInput, Clearable {

    private final DataInputStream controlInput;
    private final DataOutputStream controlOutput;
    private final ByteBuffer buffer;

    public ByteBufferDataInput(DataInputStream controlInput, DataOutputStream controlOutput, ByteBuffer buffer) {
        this.controlInput = controlInput;
        this.controlOutput = controlOutput;
        this.buffer = buffer;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public int skipBytes(int n) throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public boolean readBoolean() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public byte readByte() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public int readUnsignedByte() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public short readShort() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public int readUnsignedShort() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public char readChar() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public int readInt() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public long readLong() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public float readFloat() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public double readDouble() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public String readLine() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }

    @Override
    public String readUTF() throws IOException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }
}
