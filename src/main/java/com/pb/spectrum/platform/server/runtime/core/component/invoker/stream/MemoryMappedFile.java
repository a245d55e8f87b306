package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A file mapped in memory that carries the requests or the responses of a session: a new file of
 * bufferSize bytes in the server's tmp folder, named after the bean and the session's count.
 */
public class MemoryMappedFile {

    private final File file;
    private final ByteBuffer byteBuffer;

    public MemoryMappedFile(String name, int count, long bufferSize) throws IOException {
        File dir = new File(CommonSystemUtils.TMP_DIR);
        dir.mkdirs();
        file = File.createTempFile(name + "-" + count + "-", ".buf", dir);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(bufferSize);
            byteBuffer = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, bufferSize);
        }
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public File getFile() {
        return file;
    }

    /** Deletes the file; the mapping itself is released with the buffer. */
    public void close() throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
