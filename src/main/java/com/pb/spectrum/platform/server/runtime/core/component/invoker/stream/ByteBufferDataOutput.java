/*
 * Writes one message into a shared ByteBuffer through the two OutputStream write methods, which a
 * DataOutputStream wrapper uses for every DataOutput method. send announces the filled length and
 * the last flag on the control stream, and blocks for the reader's one-byte acknowledgement after
 * a chunk that is not the last. It is the counterpart of ByteBufferDataInput: its header (int
 * length, boolean last) is what that class's fill reads.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes a message into the mapped buffer. When the buffer is full, the control output announces
 * the chunk and the writer waits for the reader's acknowledgement before filling it again;
 * {@link #flush()} announces the last chunk and ends the message (the input side is cleared first,
 * so that it waits for the answer).
 */
public class ByteBufferDataOutput extends OutputStream implements DataOutput, Flushable {

    private final DataOutputStream controlOutput;
    private final DataInputStream controlInput;
    private final ByteBuffer buffer;
    /**
     * This session side's own input, which flush clears.
     */
    private final Clearable input;
    private final DataOutputStream data = new DataOutputStream(this);

    public ByteBufferDataOutput(DataOutputStream controlOutput, DataInputStream controlInput, ByteBuffer buffer, Clearable input) {
        this.controlOutput = controlOutput;
        this.controlInput = controlInput;
        this.buffer = buffer;
        this.input = input;
        // Writing starts at offset 0 with the whole capacity free.
        buffer.clear();
    }

    /**
     * position is the number of bytes written into this chunk. The buffer is reused only after the
     * reader acknowledges it; after the last chunk there is no wait, because the reply comes back
     * as a new message. Example with a 1 MiB buffer and 1.5 MiB written: send(false) announces
     * 1048576 and waits, then flush announces 524288 as the last chunk.
     */
    private void send(boolean last) throws IOException {
        controlOutput.writeInt(buffer.position());
        controlOutput.writeBoolean(last);
        controlOutput.flush();
        buffer.clear();
        if (!last) {
            controlInput.readByte();
        }
    }

    @Override
    public void flush() throws IOException {
        // The input is cleared before the last chunk goes out, so its next read waits for the
        // reply's header instead of reporting the end of the previous message. Flushing with
        // nothing written sends an empty last chunk.
        input.clear();
        send(true);
    }

    @Override
    public void write(int b) throws IOException {
        // A chunk is sent only when more bytes must go in, so a message that exactly fills the
        // buffer goes out as a single last chunk at flush.
        if (!buffer.hasRemaining()) {
            send(false);
        }
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Splits a large array over as many chunks as it needs; a length of 0 writes nothing.
        while (len > 0) {
            if (!buffer.hasRemaining()) {
                send(false);
            }
            int n = Math.min(len, buffer.remaining());
            buffer.put(b, off, n);
            off += n;
            len -= n;
        }
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        data.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        data.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        data.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        data.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        data.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        data.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        data.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        data.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        data.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        data.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        // DataOutputStream rejects strings whose modified UTF-8 form is longer than 65535 bytes.
        data.writeUTF(s);
    }
}
