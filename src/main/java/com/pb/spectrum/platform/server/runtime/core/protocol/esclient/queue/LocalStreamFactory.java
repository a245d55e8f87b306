/*
 * Hands one in-process pipe to the writer and the reader that request the same stream id. The
 * first request creates the pipe under the factory lock, and the second gets the same instance.
 * Each pipe is a ring buffer of queueSize bytes on its own monitor: reads wait while it is empty
 * and writes while it is full, each within timeout.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Connects the writer and the reader of a stream id in this process through a bounded pipe.
 */
public class LocalStreamFactory {

    private final int queueSize;
    private final int timeout;
    /**
     * Pipes with at most one end handed out so far, keyed by stream id; only take touches this
     * map, under the factory lock.
     */
    private final Map<String, Pipe> pipes = new HashMap<>();

    /** A reader waits for bytes, and a writer for room, at most timeout ms; a negative timeout waits for ever. */
    public LocalStreamFactory(int queueSize, int timeout) {
        this.queueSize = queueSize;
        this.timeout = timeout;
    }

    public InputStream createInputStream(String streamId) throws IOException {
        Pipe pipe = take(streamId, true);
        return pipe.new PipeInputStream();
    }

    public OutputStream createOutputStream(String streamId) throws IOException {
        Pipe pipe = take(streamId, false);
        return pipe.new PipeOutputStream();
    }

    /** Once both ends of a pipe are handed out, its id may start a new pipe. */
    private synchronized Pipe take(String streamId, boolean reader) {
        Pipe pipe = pipes.computeIfAbsent(streamId, Pipe::new);
        if (reader) {
            pipe.readerTaken = true;
        } else {
            pipe.writerTaken = true;
        }
        if (pipe.readerTaken && pipe.writerTaken) {
            pipes.remove(streamId);
        }
        return pipe;
    }

    private class Pipe {
        private final String id;
        private final byte[] buffer = new byte[queueSize];
        /**
         * start is the index of the oldest unread byte and size the count of unread bytes; free
         * space begins at (start + size) % buffer.length.
         */
        private int start;
        private int size;
        private boolean readerTaken;
        private boolean writerTaken;
        private boolean writerClosed;
        private boolean readerClosed;

        Pipe(String id) {
            this.id = id;
        }

        private void await(long deadline, String what) throws IOException {
            try {
                // A negative timeout gives left 0, and wait(0) waits until notified.
                long left = timeout < 0 ? 0 : deadline - System.currentTimeMillis();
                if (timeout >= 0 && left <= 0) {
                    throw new IOException("Timed out after " + timeout + " ms waiting for " + what + " of stream " + id);
                }
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted waiting for " + what + " of stream " + id);
            }
        }

        synchronized int read(byte[] bytes, int offset, int length) throws IOException {
            // One deadline per call, so wakeups that find the buffer still empty share a single
            // timeout.
            long deadline = System.currentTimeMillis() + timeout;
            while (size == 0) {
                // Checked only when the buffer is empty, so bytes written before the writer closed
                // are still read before -1.
                if (writerClosed) {
                    return -1;
                }
                await(deadline, "data");
            }
            // Reads only up to the array end: with an 8-byte buffer, start 6, size 4 and a request
            // for 10, this returns 2 and start wraps to 0.
            int n = Math.min(length, Math.min(size, buffer.length - start));
            System.arraycopy(buffer, start, bytes, offset, n);
            start = (start + n) % buffer.length;
            size -= n;
            notifyAll();
            return n;
        }

        synchronized void write(byte[] bytes, int offset, int length) throws IOException {
            while (length > 0) {
                // The deadline restarts for each chunk, so a large write can block longer than
                // timeout overall while the reader keeps freeing room.
                long deadline = System.currentTimeMillis() + timeout;
                while (size == buffer.length && !readerClosed) {
                    await(deadline, "room");
                }
                // Fails even when room is left, since bytes written for a closed reader would
                // never be read.
                if (readerClosed) {
                    throw new IOException("The reader of stream " + id + " is closed");
                }
                int end = (start + size) % buffer.length;
                // With an 8-byte buffer, start 3 and size 2, end is 5 and n is at most 3; the next
                // pass writes from index 0.
                int n = Math.min(length, Math.min(buffer.length - size, buffer.length - end));
                System.arraycopy(bytes, offset, buffer, end, n);
                size += n;
                offset += n;
                length -= n;
                notifyAll();
            }
        }

        synchronized void closeReader() {
            readerClosed = true;
            notifyAll();
        }

        synchronized void closeWriter() {
            writerClosed = true;
            notifyAll();
        }

        private class PipeInputStream extends InputStream {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                // A zero-length read returns 0 at once instead of blocking on an empty pipe.
                return length == 0 ? 0 : Pipe.this.read(bytes, offset, length);
            }

            @Override
            public void close() {
                closeReader();
            }
        }

        private class PipeOutputStream extends OutputStream {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                Pipe.this.write(bytes, offset, length);
            }

            @Override
            public void close() {
                closeWriter();
            }
        }
    }
}
