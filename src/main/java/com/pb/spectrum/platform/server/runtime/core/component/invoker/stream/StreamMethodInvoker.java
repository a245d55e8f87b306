/*
 * Sends each call made on a remote component over the streams a StreamProvider supplies, and turns
 * the reply into a return value or a thrown exception. invoke writes the request with writeObject,
 * flushes, then blocks in readObject for one reply, so requests and replies on one provider must
 * strictly alternate. The class has no locking of its own. Every message is an int length followed
 * by a complete Java serialization stream.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;

/**
 * Calls a remote component's methods through the streams of its session. A request is the
 * serialized {method name, parameter types, arguments}; the response is {true, result} or
 * {false, throwable}. Each is written as its length and bytes, then flushed.
 */
public class StreamMethodInvoker implements MethodInvoker {

    private final String beanName;
    private final StreamProvider streamProvider;

    /**
     * The provider is connected here, so a new invoker can be used at once; if connect fails, the
     * exception propagates and no invoker is made.
     */
    public StreamMethodInvoker(String beanName, StreamProvider streamProvider) throws IOException {
        this.beanName = beanName;
        this.streamProvider = streamProvider;
        streamProvider.connect();
    }

    @Override
    public Object invoke(Method method, Object[] args) throws Throwable {
        Object[] response;
        try {
            DataOutput output = streamProvider.getDataOutput();
            // The parameter types go with the name so the receiving side can tell overloads apart.
            writeObject(output, new Object[] {method.getName(), method.getParameterTypes(), args});
            ((Flushable) output).flush();
            response = (Object[]) readObject(streamProvider.getDataInput(), method.getDeclaringClass().getClassLoader());
        } catch (IOException | ClassNotFoundException e) {
            // Transport and deserialization failures are wrapped with the method and bean names;
            // an exception returned by the remote side is not wrapped but rethrown below.
            throw new MethodInvokerException(new IOException("Call of " + method.getName() + " on " + beanName + " failed", e));
        }
        // A reply of {true, 42} returns 42; a reply of {false, e} throws e, and so does any first
        // element that is not Boolean.TRUE.
        if (Boolean.TRUE.equals(response[0])) {
            return response[1];
        }
        throw (Throwable) response[1];
    }

    @Override
    public void close() throws MethodInvokerException {
        try {
            streamProvider.close();
        } catch (IOException e) {
            throw new MethodInvokerException(e);
        }
    }

    /**
     * The object is serialized into a buffer first so its length is known before anything is sent;
     * a 300-byte stream goes out as the int 300 and then 300 bytes. Closing the ObjectOutputStream
     * first pushes its buffered data into the byte array before size() is read.
     */
    static void writeObject(DataOutput output, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        output.writeInt(bytes.size());
        output.write(bytes.toByteArray());
    }

    /**
     * Reads exactly the length given, so one message never consumes bytes of the next, and each
     * message gets its own ObjectInputStream with a fresh header. A negative length makes the
     * array allocation throw NegativeArraySizeException.
     */
    static Object readObject(DataInput input, ClassLoader classLoader) throws IOException, ClassNotFoundException {
        byte[] bytes = new byte[input.readInt()];
        input.readFully(bytes);
        try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bytes), classLoader)) {
            return in.readObject();
        }
    }

    /** Resolves classes with the component's class loader first. */
    private static class LoaderObjectInputStream extends ObjectInputStream {
        private final ClassLoader classLoader;

        LoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            this.classLoader = classLoader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // The class is looked up without being initialized. Names this loader cannot
                // resolve, such as primitive types like int, fall back to the default resolution.
                return Class.forName(desc.getName(), false, classLoader);
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
