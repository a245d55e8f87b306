/*
 * Serves the invoker protocol inside the component process. main builds the bean and exports this
 * controller over RMI, open starts a daemon thread per session, and serve reads each call as an
 * Object[] of method name, parameter types and arguments. It runs the call reflectively and writes
 * back an Object[] of a success flag and either the result or a throwable. Requests arrive through
 * ByteBufferDataInput over one mapped file and replies leave through ByteBufferDataOutput over
 * another, with the session socket as the control channel.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main class of a spawned remote component process. Arguments: component id, bean class name,
 * RMI registry port. It makes the bean, binds its controller under the component id and serves one
 * session per port that {@link #open()} gives; it ends on {@link #shutdown()} or when the server
 * closes its standard input.
 */
public class MethodInvokerControllerImpl implements MethodInvokerController {

    /**
     * Shared by every session thread, so calls from different sessions can run on the bean at the
     * same time.
     */
    private final Object bean;
    /**
     * Concurrent, because open and close run on RMI threads while serve removes entries on its own
     * thread.
     */
    private final Map<Integer, ServerSocket> sessions = new ConcurrentHashMap<>();

    MethodInvokerControllerImpl(Object bean) {
        this.bean = bean;
    }

    public static void main(String[] args) throws Exception {
        Class<?> beanClass = Class.forName(args[1]);
        Object bean;
        // A no-argument constructor is preferred; otherwise the bean gets the system properties,
        // and a class with neither constructor ends main with NoSuchMethodException.
        try {
            bean = beanClass.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            bean = beanClass.getConstructor(Properties.class).newInstance(System.getProperties());
        }
        MethodInvokerControllerImpl controller = new MethodInvokerControllerImpl(bean);
        MethodInvokerController stub = (MethodInvokerController) UnicastRemoteObject.exportObject(controller, 0);
        // rebind replaces any earlier binding under the same id.
        LocateRegistry.getRegistry(Integer.parseInt(args[2])).rebind(args[0], stub);
        while (System.in.read() >= 0) {
            // the server never writes: this waits until it closes the pipe or ends
        }
        // The process exits explicitly, since the exported controller would otherwise keep it
        // running.
        System.exit(0);
    }

    @Override
    public int open() throws RemoteException {
        try {
            // Port 0 picks a free port; the backlog is 1 and the socket binds to loopback, so only
            // local connections reach it.
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // Registered before the thread starts, so close can find the port even before a
            // connection arrives.
            sessions.put(server.getLocalPort(), server);
            Thread thread = new Thread(() -> serve(server), "session " + server.getLocalPort());
            thread.setDaemon(true);
            thread.start();
            return server.getLocalPort();
        } catch (IOException e) {
            throw new RemoteException("Cannot open a session", e);
        }
    }

    @Override
    public void close(int port) throws RemoteException {
        // An unknown port is ignored; closing before a connection arrives makes accept fail, so
        // serve ends.
        ServerSocket server = sessions.remove(port);
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                throw new RemoteException("Cannot close session " + port, e);
            }
        }
    }

    @Override
    public void shutdown() {
        // Exits on another thread so that the RMI call can start to return first; the caller logs
        // the failure if the process ends while answering.
        new Thread(() -> System.exit(0)).start();
    }

    /** Reads the handshake that MethodInvokerSession.connect writes, then answers calls until the session closes. */
    private void serve(ServerSocket server) {
        // Accepts exactly one connection per port, and closing both sockets ends the session.
        try (server; Socket socket = server.accept()) {
            DataInputStream controlInput = new DataInputStream(socket.getInputStream());
            DataOutputStream controlOutput = new DataOutputStream(socket.getOutputStream());
            // The handshake is read in a fixed order (request path and size, response path and
            // size, then the reply timeout), which must match the order in which it is written.
            ByteBuffer request = map(controlInput.readUTF(), controlInput.readLong());
            ByteBuffer response = map(controlInput.readUTF(), controlInput.readLong());
            int replyTimeout = controlInput.readInt();
            ByteBufferDataInput input = new ByteBufferDataInput(controlInput, controlOutput, request);
            ByteBufferDataOutput output = new ByteBufferDataOutput(controlOutput, controlInput, response, input);
            while (true) {
                // The bean's class loader resolves the classes named in the call.
                Object[] call = (Object[]) StreamMethodInvoker.readObject(input, bean.getClass().getClassLoader());
                Object[] reply = invoke((String) call[0], (Class<?>[]) call[1], (Object[]) call[2]);
                // the server must take the reply within the reply timeout
                socket.setSoTimeout(replyTimeout);
                try {
                    StreamMethodInvoker.writeObject(output, reply);
                } catch (NotSerializableException e) {
                    StreamMethodInvoker.writeObject(output, new Object[] {false, e});
                }
                output.flush();
                socket.setSoTimeout(0);
            }
        } catch (IOException | ClassNotFoundException e) {
            // the session is closed (or broken): its thread ends
        } finally {
            sessions.remove(server.getLocalPort());
        }
    }

    private Object[] invoke(String name, Class<?>[] types, Object[] args) {
        try {
            // getMethod finds only public methods, including inherited ones.
            return new Object[] {true, bean.getClass().getMethod(name, types).invoke(bean, args)};
        } catch (InvocationTargetException e) {
            // The bean's own exception is unwrapped, so the caller sees what the bean threw.
            return new Object[] {false, e.getTargetException()};
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Lookup, access and runtime failures become failure replies instead of ending the
            // session; Errors are not caught here.
            return new Object[] {false, e};
        }
    }

    /**
     * The mapping stays valid after the channel is closed.
     */
    private static ByteBuffer map(String path, long size) throws IOException {
        try (FileChannel channel = FileChannel.open(Paths.get(path), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            return channel.map(FileChannel.MapMode.READ_WRITE, 0, size);
        }
    }
}
