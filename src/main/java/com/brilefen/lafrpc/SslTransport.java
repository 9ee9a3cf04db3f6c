/*
 * Implements a Transport over TLS. startServer opens an SSL server socket and runs an accept
 * thread that gives each connection its own thread running handleRequest. handleRequest reads a
 * two-byte header and then does one of two things: it hands the socket to the callback as a data
 * channel, or it files the socket in rawSockets under a 16-byte token until getRawSocket claims
 * it. connect and makeRawSocket are the client side, and they send the matching headers. The
 * constructor builds the single SSLContext; if that fails, context stays null and every entry
 * point reports failure.
 */
package com.brilefen.lafrpc;

import com.brilefen.network.DataChannel;
import com.brilefen.network.TcpDataChannel;
import com.brilefen.utils.Event;
import com.brilefen.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslTransport implements Transport {
	private static Logger logger = Logger.getLogger(SslTransport.class.getName());
	
	/**
	 * Used both to load lafrpc.p12 and to unlock its keys in the key manager factory.
	 */
	private static final char[] KeyStorePassword = "lafrpc".toCharArray();
	
	/**
	 * Null means the transport is unusable: startServer returns a failed server, connect and
	 * makeRawSocket return null, and canHandle returns false.
	 */
	private SSLContext context = null;
	// trusts only the key shipped in lafrpc.p12, which every lafrpc server presents
	private X509TrustManager keyStoreTrustManager = null;
	// keyed by token content, plain byte arrays only compare by identity
	private Map<ByteBuffer, RawSocket> rawSockets = new HashMap<ByteBuffer, RawSocket>();
	/**
	 * Guards rawSockets, which handler threads write and getRawSocket reads and removes from.
	 */
	private ReentrantLock lock = new ReentrantLock(); 
	
	/**
	 * Carries no message; every caller turns it into a failure result.
	 */
	private static class BadAddressException extends Exception {
		
	}
	
	private static class HostAndPort {
		public String host;
		
		public int port;
	}
	
	/**
	 * The no-argument constructor stands for a server that never started, so isSuccess reports
	 * false for it.
	 */
	private static class SslServer implements Server {

		private ServerSocket serverSocket;
		private Thread serveThread;
		private Event startedEvent;
		
		public SslServer(Thread serveThread, ServerSocket serverSocket, Event startedEvent) {
			this.serveThread = serveThread;
			this.serverSocket = serverSocket;
			this.startedEvent = startedEvent;
		}
		
		public SslServer() {
			this.serverSocket = null;
			this.serveThread = null;
			this.startedEvent = new Event();
		}
		
		@Override
		public void close() {
			// Closing the socket first makes the accept thread's blocked accept throw, which ends
			// its loop; the interrupt follows.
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
			if(serveThread != null) {
				serveThread.join();
			}
		}
	}
	
	public SslTransport() {
		try {
			// If TLSv1.2 is unavailable, context stays null and the whole transport is disabled.
			context = SSLContext.getInstance("TLSv1.2");
		} catch (NoSuchAlgorithmException e) {
			logger.severe("TLS v1.2 is not supported on this platform.");
			return;
		}
		
		// Each check goes through keyStoreTrustManager when a handshake runs, not now, so it sees
		// the value assigned further down in this constructor.
		X509TrustManager trustManager = new X509TrustManager() {
			@Override
			public void checkClientTrusted(
					java.security.cert.X509Certificate[] certificates, String authType)
					throws CertificateException {
				keyStoreTrustManager.checkClientTrusted(certificates, authType);
			}

			@Override
			public void checkServerTrusted(
					java.security.cert.X509Certificate[] certificates, String authType)
					throws CertificateException {
				keyStoreTrustManager.checkServerTrusted(certificates, authType);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// Reports no accepted issuers at all.
				return new X509Certificate[0];
			}
			
		}; 
		// the server side presents the key shipped in lafrpc.p12, and the client side trusts it
		KeyManager[] keyManagers = null;
		try {
			KeyStore keyStore = getKeyStore();
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, KeyStorePassword);
			keyManagers = keyManagerFactory.getKeyManagers();
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			// Keeps only the first trust manager the factory returns, cast to the X509 type.
			keyStoreTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			// After this failure keyManagers stays null, and the context below is still
			// initialised with it.
			logger.severe("can not load the server key.");
		}
		try {
			// A null SecureRandom lets the context pick its default randomness source.
			context.init(keyManagers, new TrustManager[] { trustManager }, null);
		} catch (KeyManagementException e) {
			logger.severe("can not init ssl context on this platform.");
			// An init failure disables the transport, just as a missing protocol does.
			context = null;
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
	
	/**
	 * Loads lafrpc.p12 as a pkcs12 store, resolved against this class's package. Any failure is
	 * logged and gives null.
	 */
	private KeyStore getKeyStore() {
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance("pkcs12");
		} catch (KeyStoreException e) {
			logger.severe("can not create key store on this platform.");
			return null;
		}
		InputStream input = SslTransport.class.getResourceAsStream("lafrpc.p12");
		try {
			keyStore.load(input, KeyStorePassword);
		} catch (IOException e) {
			logger.severe("can not create key store on this platform.");
			return null;
		} catch (NoSuchAlgorithmException e) {
			logger.severe("can not create key store on this platform.");
			return null;
		} catch (CertificateException e) {
			logger.severe("can not create key store on this platform.");
			return null;
		}
		return keyStore;
	}
	
	@Override
	public Server startServer(String address, PreparePeerCallback callback) {
		if(context == null) {
			logger.warning("ssl context is missing, can not start server.");
			return new SslServer();
		}
		HostAndPort hostAndPort;
		try {
			hostAndPort = parseAddress(address);
		} catch (BadAddressException e) {
			logger.warning("can not parse " + address);
			return new SslServer();
		}
		
		SSLServerSocketFactory factory = context.getServerSocketFactory();
		final SSLServerSocket serverSocket;
		try {
			// Only the port from the address is used here; the server socket is created with just
			// that port.
			serverSocket = (SSLServerSocket) factory.createServerSocket(hostAndPort.port);
		} catch (IOException e) {
			logger.warning("can not create ssl server socket.");
			return new SslServer();
		}
		// The server allows TLSv1 through TLSv1.2, while createConnection offers only TLSv1.2.
		serverSocket.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
		
		final Event started = new Event();
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Set as soon as the thread runs, before the first accept.
				started.set();
				while(true) {
					final Socket request;
					try {
						// Throws once the server socket is closed, which ends the thread.
						request = serverSocket.accept();
					} catch (IOException e) {
						return;
					}
					InetSocketAddress remoteSocketAddress = (InetSocketAddress) request.getRemoteSocketAddress();
					final String remoteAddress = "ssl://" + remoteSocketAddress.getHostName() + ":" + remoteSocketAddress.getPort();
					logger.finer("got request from " + remoteAddress);
					// Each connection gets its own thread, so a slow header read never holds up
					// accept.
					new Thread(new Runnable() {
						@Override
						public void run() {
							handleRequest(request, remoteAddress, callback);
						}
					}).start();
				}
			}
			
		});
		thread.start();
		
		return new SslServer(thread, serverSocket, started);
	}
	
	/**
	 * Dispatches on the first two bytes. With 'N','g' the socket goes to the callback as a
	 * channel. With '3','t' the next 16 bytes are a token, and the socket is parked under it.
	 * Anything else is closed. The socket is closed when a read or write fails or returns an empty
	 * result.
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
				// The callback now owns the channel; if it throws, the channel is closed here.
				callback.preparePeer(channel, "", remoteAddress);
			} catch (RpcException e) {
				channel.close();
			} catch (InterruptedException e) {
				channel.close();
			}
		} else if(IoUtils.compare(header, new byte[] { '3', 't' })) {
			byte[] token;
			try {
				// Reads exactly 16 bytes, the token length that makeRawSocket generates.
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
				// Wrapping makes the token's content the key. A repeated token replaces the
				// earlier entry, and the socket stays open until getRawSocket takes it.
				rawSockets.put(ByteBuffer.wrap(token), new RawSocket(socket, token));
			} finally {
				lock.unlock();
			}
		} else {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public DataChannel connect(String address) throws InterruptedException {
		if(context == null) {
			return null;
		}
		HostAndPort hostAndPort;
		try {
			hostAndPort = parseAddress(address);
		} catch (BadAddressException e) {
			return null;
		}
		SSLSocket socket = null;
		try {
			socket = createConnection(hostAndPort);
			// This first write also starts the TLS handshake.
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

	@Override
	public RawSocket makeRawSocket(String address) throws InterruptedException {
		if(context == null) {
			return null;
		}
		HostAndPort hostAndPort;
		try {
			hostAndPort = parseAddress(address);
		} catch (BadAddressException e) {
			return null;
		}
		byte[] token = new byte[16];
		Random random = new SecureRandom();
		random.nextBytes(token);
		SSLSocket sslSocket = null;
		try {
			sslSocket = createConnection(hostAndPort);
			IoUtils.sendall(sslSocket, IoUtils.concat(new byte[] { '3', 't' }, token));
		} catch(InterruptedIOException e) {
			IoUtils.closeQuietly(sslSocket);
			throw new InterruptedException();
		} catch (IOException e) {
			IoUtils.closeQuietly(sslSocket);
			return null;
		}
		return new RawSocket(sslSocket, token);
	}

	@SuppressWarnings("resource")
	private SSLSocket createConnection(HostAndPort hostAndPort) throws IOException {
		Socket socket = SocketChannel.open().socket();
		try {
			socket.connect(new InetSocketAddress(hostAndPort.host, hostAndPort.port));
			SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, hostAndPort.host, hostAndPort.port, true);
			// The client side offers only TLSv1.2.
			sslSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
			return sslSocket;
		} catch (IOException e) {
			IoUtils.closeQuietly(socket);
			throw e;
		}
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
	public boolean canHandle(String address) {
		if(context == null)
			return false;
		
		if(address.startsWith("ssl://"))
			return true;
		
		return false;
	}

	@Override
	public String schema() {
		return "ssl";
	}
}
