/*
 * Reads one message at a time out of a shared ByteBuffer. fill blocks on the control stream for
 * each chunk header, and the two InputStream read methods feed a DataInputStream wrapper that
 * serves every DataInput method. All state is the buffer's position and limit plus the awaiting
 * and more flags, which clear resets between messages.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a message from the mapped buffer, chunk by chunk. The control input announces each chunk
 * (its length, and whether it is the last of the message); after a chunk that is not the last,
 * an acknowledgement on the control output lets the writer fill the buffer again. The end of the
 * last chunk is the end of the message until {@link #clear()}.
 */
public class ByteBufferDataInput extends InputStream implements DataInput, Clearable {

    private final DataInputStream controlInput;
    private final DataOutputStream controlOutput;
    private final ByteBuffer buffer;
    /**
     * Wraps this stream, so every DataInput method ends up in read and passes through fill.
     */
    private final DataInputStream data = new DataInputStream(this);
    /**
     * True until the first header of the current message is read; more is true while the current
     * chunk is not the last, so an acknowledgement is owed once the chunk is used up.
     */
    private boolean awaiting = true;
    private boolean more;

    public ByteBufferDataInput(DataInputStream controlInput, DataOutputStream controlOutput, ByteBuffer buffer) {
        this.controlInput = controlInput;
        this.controlOutput = controlOutput;
        this.buffer = buffer;
        // With nothing remaining, the first read goes straight to fill to wait for a header.
        buffer.limit(0);
    }

    /**
     * Returns true once bytes remain. With an empty buffer it acknowledges a used-up non-last
     * chunk, or reads the first header, or returns false at the end of the message. Example with a
     * 1 MiB buffer and a 2.5 MiB message: headers (1 MiB, not last), (1 MiB, not last) and (0.5
     * MiB, last) arrive, with an acknowledgement before each of the last two. The loop also skips
     * a zero-length chunk.
     */
    private boolean fill() throws IOException {
        while (!buffer.hasRemaining()) {
            if (more) {
                controlOutput.writeByte(0);
                controlOutput.flush();
            } else if (!awaiting) {
                return false;
            }
            int length = controlInput.readInt();
            // The wire flag means "last", so more is its negation.
            more = !controlInput.readBoolean();
            awaiting = false;
            // Every chunk starts at offset 0 of the shared buffer.
            buffer.position(0);
            buffer.limit(length);
        }
        return true;
    }

    @Override
    public void clear() {
        buffer.limit(0);
        more = false;
        awaiting = true;
    }

    @Override
    public int read() throws IOException {
        // Masking with 0xff turns the bytes 0x80 to 0xff into 128 to 255, so -1 keeps meaning the
        // end of the message.
        return fill() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns at once and never touches the control stream.
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Returns at most what is left of the current chunk; readFully keeps calling read, so it
        // spans chunks and throws EOFException if the message ends first.
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        data.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        data.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return data.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return data.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return data.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return data.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return data.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return data.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return data.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return data.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return data.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return data.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return data.readDouble();
    }

    @SuppressWarnings("deprecation")
    @Override
    public String readLine() throws IOException {
        return data.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        return data.readUTF();
    }
}
