/*
 * Reads RemoteStageMessage objects one at a time from a Java serialization stream, and creates the
 * ObjectInputStream on the first receive. Classes are resolved through the given loader first,
 * then through the default lookup. Reaching the end of the stream marks the receiver as ended, and
 * after that receive returns null without touching the stream.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/** Reads the messages that an OutputStreamMessageSender wrote, resolving classes with the given class loader. */
public class InputStreamMessageReceiver implements RemoteStageMessageReceiver {
    private final InputStream input;
    private final ClassLoader classLoader;
    private ObjectInputStream objects;
    private boolean ended;

    public InputStreamMessageReceiver(InputStream input, ClassLoader classLoader) {
        this.input = input;
        this.classLoader = classLoader;
    }

    /** The stream is closed once its end is reached. */
    @Override
    public RemoteStageMessage receive() throws RemoteStageException {
        if (ended) {
            return null;
        }
        try {
            // Created lazily because the ObjectInputStream constructor reads the stream header and
            // blocks until the sender has written one.
            if (objects == null) {
                objects = new ObjectInputStream(input) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        try {
                            // false means classes are loaded without being initialized.
                            return Class.forName(desc.getName(), false, classLoader);
                        } catch (ClassNotFoundException e) {
                            return super.resolveClass(desc);
                        }
                    }
                };
            }
            return (RemoteStageMessage) objects.readObject();
        } catch (EOFException e) {
            // An EOFException, including one while reading the header, means the writing side
            // closed its stream.
            ended = true;
            try {
                input.close();
            } catch (IOException ignored) {
                // the end was read already
            }
            return null;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // Other read failures, and an object that is not a RemoteStageMessage, surface as
            // RemoteStageException; the receiver is not marked ended in that case.
            throw new RemoteStageException(e);
        }
    }
}
