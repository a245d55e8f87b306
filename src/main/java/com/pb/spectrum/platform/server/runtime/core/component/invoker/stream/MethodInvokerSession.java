/*
 * Client end of a stream invocation session. Bulk data travels through two memory-mapped files,
 * request and response, named from the bean name, while a blocking loopback socket on the
 * connection's port carries control traffic. connect sends a handshake describing both files and
 * the reply timeout. getMethodInvoker lazily builds one StreamMethodInvoker that uses this session
 * as its StreamProvider. getDataInput and getDataOutput return null until connect has run.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MethodInvokerSession implements StreamProvider {
	public static final String REQUEST_SUFFIX = "-request";
	public static final String RESPONSE_SUFFIX = "-response";

	private static final Log log = LogFactory.getLog(MethodInvokerSession.class);

	private MemoryMappedFile requestFile;
	private MemoryMappedFile responseFile;
	private String beanName;
	private int count;
	private long bufferSize;
	private int replyTimeout;
	private Connection connection;
	private DataInputStream controlInput;
	private DataOutputStream controlOutput;
	private DataInput dataInput;
	private DataOutput dataOutput;
	private MethodInvoker methodInvoker;

	public MethodInvokerSession(Connection connection, String beanName, int count, long bufferSize, int replyTimeout) {
		this.connection = connection;
		this.beanName = beanName;
		this.count = count;
		this.bufferSize = bufferSize;
		this.replyTimeout = replyTimeout;
	}

	@Override
	public void connect() throws IOException {
		// Closing the previous streams and mapped files first keeps a repeated connect from
		// leaving them open.
		closeInternal();

		requestFile = new MemoryMappedFile(beanName + REQUEST_SUFFIX, count, bufferSize);

		responseFile = new MemoryMappedFile(beanName + RESPONSE_SUFFIX, count, bufferSize);

		int port = connection.getPort();
		if (log.isDebugEnabled()) {
			log.debug("*** Establishing connection on port " + port);
		}
		SocketChannel eventChannel = SocketChannel.open();
		eventChannel.configureBlocking(true);
		// Loopback only: the remote side must be listening on this host at connection.getPort().
		eventChannel.connect(new InetSocketAddress("127.0.0.1", port));

		Socket eventSocket = eventChannel.socket();
		controlInput = new DataInputStream(eventSocket.getInputStream());
		controlOutput = new DataOutputStream(eventSocket.getOutputStream());

		// Input reads the response buffer and output writes the request buffer; output takes the
		// input as a Clearable, so the input must be built first.
		dataInput = new ByteBufferDataInput(controlInput, controlOutput, responseFile.getByteBuffer());
		dataOutput = new ByteBufferDataOutput(controlOutput, controlInput, requestFile.getByteBuffer(), (Clearable) dataInput);

		// The remote side must read the handshake in this order: UTF path, long size, UTF path,
		// long size, int timeout; both files use the same bufferSize.
		controlOutput.writeUTF(requestFile.getFile().getAbsolutePath());
		controlOutput.writeLong(bufferSize);
		controlOutput.writeUTF(responseFile.getFile().getAbsolutePath());
		controlOutput.writeLong(bufferSize);
		controlOutput.writeInt(replyTimeout);
	}

	@Override
	public void reconnect() throws IOException {
		// The connection is renewed first so connect uses its current port.
		connection.reconnect();

		connect();
	}

	public MethodInvoker getMethodInvoker() throws MethodInvokerException {
		// Created on first call and then reused, including after reconnect.
		if (methodInvoker == null) {
			try {
				methodInvoker = new StreamMethodInvoker(beanName, this);
			} catch (IOException e) {
				throw new MethodInvokerException(e);
			}
		}

		return methodInvoker;
	}

	/**
	 * Disconnects from the remote process.
	 *
	 * @throws IOException
	 */
	private void closeInternal() throws IOException {
		if (controlInput != null) {
			controlInput.close();
		}
		if (controlOutput != null) {
			controlOutput.close();
		}
		if (requestFile != null) {
			requestFile.close();
		}
		if (responseFile != null) {
			responseFile.close();
		}
	}

	@Override
	public void close() throws IOException {
		// Unlike closeInternal, this also closes the connection, so the session cannot be
		// reconnected afterwards.
		closeInternal();
		if (connection != null) {
			connection.close();
		}
	}

	@Override
	public DataInput getDataInput() throws IOException {
		return dataInput;
	}

	@Override
	public DataOutput getDataOutput() throws IOException {
		return dataOutput;
	}

}
