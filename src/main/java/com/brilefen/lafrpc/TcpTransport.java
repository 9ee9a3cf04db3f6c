/*
 * Implements a Transport over plain TCP sockets. startServer binds a server socket and runs an
 * accept thread that gives each connection its own thread running handleRequest. handleRequest
 * reads a two-byte header: 'N','g' hands the socket to the callback as a channel, and '3','t'
 * followed by a 16-byte token files the socket in rawSockets until getRawSocket claims it. connect
 * and makeRawSocket are the client side, and every failure to parse, bind or connect yields null.
 */
package com.brilefen.lafrpc;

import com.brilefen.network.DataChannel;
import com.brilefen.network.TcpDataChannel;
import com.brilefen.utils.Event;
import com.brilefen.utils.IoUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class TcpTransport implements Transport {
	private static final Logger logger = Logger.getLogger(TcpTransport.class.getName());
	
	// keyed by token content, plain byte arrays only compare by identity
	private final Map<ByteBuffer, RawSocket> rawSockets = new HashMap<ByteBuffer, RawSocket>();
	/**
	 * Guards rawSockets, which handler threads write and getRawSocket reads and removes from.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	private static class BadAddressException extends Exception {
		
	}
	
	private static class HostAndPort {
		public String host;
		public int port;
	}
	
	/**
	 * The no-argument constructor stands for a server that never started.
	 */
	private static class TcpServer implements Server {
		private final ServerSocket serverSocket;
		private final Thread serveThread;
		private final Event startedEvent;
		
		public TcpServer(Thread serveThread, ServerSocket serverSocket, Event startedEvent) {
			this.serveThread = serveThread;
			this.serverSocket = serverSocket;
			this.startedEvent = startedEvent;
		}
		
		public TcpServer() {
			this.serverSocket = null;
			this.serveThread = null;
			this.startedEvent = new Event();
		}
		
		@Override
		public void close() {
			// Closing the socket makes the accept loop's blocked accept throw so the thread
			// returns; the interrupt follows.
			if(serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) { }
			}
			if(serveThread != null) {
				serveThread.interrupt();
			}
		}

		@Override
		public boolean isSuccess() {
			if(serverSocket == null)
				return false;
			if(!startedEvent.isSet())
				return false;
			return true;
		}

		@Override
		public Event getStartedEvent() {
			return this.startedEvent;
		}

		@Override
		public void serveForever() throws InterruptedException {
			// Blocks until the accept thread ends; for a failed server it returns at once.
			if(serveThread != null) {
				serveThread.join();
			}
		}
	}
	
	private static HostAndPort parseAddress(String address) throws BadAddressException {
		URI uri;
		try {
			uri = new URI(address);
		} catch (URISyntaxException e) {
			throw new BadAddressException();
		}
		HostAndPort hostAndPort = new HostAndPort();
		hostAndPort.host = uri.getHost();
		hostAndPort.port = uri.getPort();
		
		// Accepts ports 0 to 65534 inclusive.
		if(hostAndPort.port < 0 || hostAndPort.port >= 65535) {
			logger.warning(address + " is not valid tcp address. the port is not fix 0 < port < 65535");
			throw new BadAddressException();
		}
		
		return hostAndPort;
	}
	
	@Override
	public boolean canHandle(String address)  {
		// Decides by the prefix alone.
		return address.startsWith("tcp://");
	}

	@SuppressWarnings("resource")
	@Override
	public Server startServer(String address, PreparePeerCallback callback) {
		HostAndPort hostAndPort;
		try {
			hostAndPort = parseAddress(address);
		} catch (BadAddressException e) {
			return null;
		}
		
		final ServerSocket serverSocket;
		try {
			serverSocket = ServerSocketChannel.open().socket();
		} catch (IOException e) {
			return null;
		}
		try {
			// Address reuse must be set before bind to take effect.
			serverSocket.setReuseAddress(true);
			// Binds to both host and port with a backlog of 100 pending connections.
			serverSocket.bind(new InetSocketAddress(hostAndPort.host, hostAndPort.port), 100);
		} catch (IOException e) {
			IoUtils.closeQuietly(serverSocket);
			return null;
		}
		
		final Event started = new Event();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Set before the first accept.
				started.set();
				Socket request;
				while(true) {
					try {
						request = serverSocket.accept();
					} catch (IOException e) {
						return;
					}
					InetSocketAddress remoteSocketAddress = (InetSocketAddress) request.getRemoteSocketAddress();
					final String remoteAddress = "tcp://" + remoteSocketAddress.getHostName() + ":" + remoteSocketAddress.getPort();
					logger.finer("got request.");
					
					// request is reassigned on every pass, so a final copy is what the handler
					// thread captures.
					final Socket s = request;
					new Thread(new Runnable() {
						@Override
						public void run() {
							handleRequest(s, remoteAddress, callback);
						}
					}).start();
				}
			}
			
		});
		thread.start();
		
		return new TcpServer(thread, serverSocket, started);
	}

	/**
	 * Same header protocol as the server side expects from connect and makeRawSocket. On a failed
	 * or empty read or write, the socket is closed and nothing is registered.
	 */
	private void handleRequest(Socket socket, String remoteAddress, PreparePeerCallback callback) {
		logger.finer("receiving header.");
		byte[] header;
		try {
			header = IoUtils.recvall(socket, 2);
		} catch (IOException e) {
			IoUtils.closeQuietly(socket);
			return;
		}
		if(IoUtils.isEmpty(header)) {
			IoUtils.closeQuietly(socket);
			return;
		}
		logger.finer("got request header.");
		
		if(IoUtils.compare(header, new byte[] { 'N', 'g' })) {
			DataChannel channel = new TcpDataChannel(socket, DataChannel.NegativePole);
			try {
				// The callback takes the channel; if it throws, the channel is closed.
				callback.preparePeer(channel, "", remoteAddress);
			} catch (RpcException e) {
				channel.close();
			} catch (InterruptedException e) {
				channel.close();
			}
		} else if(IoUtils.compare(header, new byte[] { '3', 't' })) {
			byte[] token;
			try {
				// Reads the 16-byte token that makeRawSocket sends after its header.
				token = IoUtils.recvall(socket, 16);
			} catch (IOException e) {
				IoUtils.closeQuietly(socket);
				return;
			}
			if(IoUtils.isEmpty(token)) {
				IoUtils.closeQuietly(socket);
				return;
			}
			try {
				IoUtils.sendall(socket, new byte[] { });
			} catch (IOException e) {
				IoUtils.closeQuietly(socket);
				return;
			}
			lock.lock();
			try {
				// Keyed by token content; a repeated token replaces the earlier entry.
				rawSockets.put(ByteBuffer.wrap(token), new RawSocket(socket, token));
			} finally {
				lock.unlock();
			}
		} else {
			// Any unknown header closes the connection.
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	@SuppressWarnings("resource")
	@Override
	public DataChannel connect(String address) throws InterruptedException {
		HostAndPort hostAndPort;
		try {
			hostAndPort = parseAddress(address);
		} catch (BadAddressException e) {
			return null;
		}
		Socket socket = null;
		try {
			socket = SocketChannel.open().socket();
			socket.connect(new InetSocketAddress(hostAndPort.host, hostAndPort.port));
			IoUtils.sendall(socket, new byte[] { 'N', 'g' });
		} catch(InterruptedIOException e) {
			IoUtils.closeQuietly(socket);
			throw new InterruptedException();
		} catch (IOException e) {
			IoUtils.closeQuietly(socket);
			return null;
		}
		return new TcpDataChannel(socket, TcpDataChannel.PositivePole);
	}

	@SuppressWarnings("resource")
	@Override
	public RawSocket makeRawSocket(String address) throws InterruptedException {
		HostAndPort hostAndPort;
		try {
			hostAndPort = parseAddress(address);
		} catch (BadAddressException e) {
			return null;
		}
		byte[] token = new byte[16];
		Random random = new SecureRandom();
		random.nextBytes(token);
		Socket socket = null;
		try {
			socket = SocketChannel.open().socket();
			socket.connect(new InetSocketAddress(hostAndPort.host, hostAndPort.port));
			IoUtils.sendall(socket, IoUtils.concat(new byte[] { '3', 't' }, token));
		} catch(InterruptedIOException e) {
			IoUtils.closeQuietly(socket);
			throw new InterruptedException();
		} catch (IOException e) {
			IoUtils.closeQuietly(socket);
			return null;
		}
		return new RawSocket(socket, token);
	}

	@Override
	public RawSocket getRawSocket(byte[] token) {
		if(token == null) {
			return null;
		}
		ByteBuffer key = ByteBuffer.wrap(token);
		lock.lock();
		try {
			if(!rawSockets.containsKey(key)) {
				return null;
			}
			RawSocket socket = rawSockets.get(key);
			rawSockets.remove(key);
			return socket;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String schema() {
		return "tcp";
	}
}
